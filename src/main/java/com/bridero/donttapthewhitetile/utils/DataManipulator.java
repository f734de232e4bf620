/*
 * Stores one long per named RecordStore as record 1, encoded with DataOutputStream.writeLong as 8
 * big-endian bytes. On first use readStream seeds the store by calling writeStream with a default
 * value, then reads the record back. Both methods reuse the rs field. Every exception is printed
 * and swallowed, so readStream returns 0 on any failure.
 */
package com.bridero.donttapthewhitetile.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Store value to persistent storage, for best time result.
 */
public class DataManipulator {

    // Instances
    private RecordStore rs = null;

    // Constants
    public static final String RS_BEST_TIME = "rs_best_time";
    
    /**
     * Open and read a stream with RecordStore specific name. 
     */
    public final long readStream(String rsName, long valueEmpty) {
        long value = 0;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            // A fresh store has next record ID 1, so 1 - 1 == 0 means no record was ever added;
            // the default is written first so that record 1 exists for getRecord.
            if (rs.getNextRecordID() - 1 == 0) {
                writeStream(rsName, valueEmpty);
            }
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream strmBytes = new ByteArrayInputStream(data);
            DataInputStream strmDataType = new DataInputStream(strmBytes);
            if (rs.getNumRecords() != 0) {
                // value stays at its initial 0 when the store holds no records.
                value = strmDataType.readLong();
                strmDataType.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception readStream: " + e);
        }

        return value;

    }

    /**
     * Write a long value into record store.
     */
    public void writeStream(String rsName, long data) {
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            ByteArrayOutputStream strmBytes = new ByteArrayOutputStream();
            DataOutputStream strmDataType = new DataOutputStream(strmBytes);
            strmDataType.writeLong(data);
            strmDataType.flush();
            byte[] record = strmBytes.toByteArray();
            // Overwrites record 1 when any record exists; otherwise it adds one, which in a fresh
            // store receives ID 1, the ID readStream reads.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
            System.out.println("Exception writeStream: " + e);
        }

    }

}
