/*
 * isFakeConnection is called once per sample; index counts consecutive qualifying samples in two
 * ten-slot buffers and carries over between calls.
 */
package com.elririo.bluetoothconnect.utill;

/**
 * Flags a connection as fake after 10 consecutive good-signal samples that keep repeating values.
 */
public class FakeConnectionUtil {

    private int[] atts = new int[10];
    private int[] meds = new int[10];
    int index = 0;

    public boolean isFakeConnection(int att, int med, int sign){
        if(sign != 0){
            index = 0;
            return false;
        }
        atts[index] = att;
        meds[index] = med;
        // A run breaks only when both att and med differ from the previous sample; a change in
        // just one keeps counting.
        if(index>0 && atts[index-1] != att && meds[index-1]!= med){
            index = 0;
            return  false;
        }
        else{
            index++;
            if(index < 10){
                return false;
            }
            // The count restarts after the tenth sample, so true comes back at most once in ten
            // calls.
            index = 0;
            return true;
        }
    }

}
