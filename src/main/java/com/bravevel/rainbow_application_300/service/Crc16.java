/*
 * Computes a reflected CRC-16 over the first len bytes, with start value 0xFFFF, polynomial 0xA001
 * and no final XOR, the Modbus parameters. A len of zero returns 0xFFFF.
 */
package com.bravevel.rainbow_application_300.service;

public class Crc16 {
    public static int calculate(byte[] bytes, int len){
        int crc = 0x0000ffff;
        int poly = 0x0000a001;
        for (int i = 0; i < len; i++){
            // Masking keeps negative bytes from sign-extending into the upper bits.
            int n = bytes[i] & 0x000000ff;
            crc ^= n;
            for (int j = 0; j < 8; j++){
                int lsb = crc & 0x00000001;
                crc >>= 1;
                if(lsb == 0x1){
                    crc ^= poly;
                }
            }
        }
        return crc;
    }
}
