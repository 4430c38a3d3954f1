/*
 * Finds the first byte-aligned occurrence of a hex tag in a hex string and returns its tag, length
 * and value, or null when none matches.
 */
package com.mitavik.bakapp.utils;

import com.mitavik.bakapp.FileManager;

/**
 * TVL解析工具类，本类使用约定：TLV由一段字符串构成，用hex编码，每两个字符为byte
 *
 */
public class TLVUtils {
    public class TLV {
        public String tag; // Tag对应16进制字符串
        public int length; // Value长度，此值为拆分中内部使用，对外无意义
        public String value; // Value的值，hex编码的字符串，使用时还需解析，注意length是value长度而非本字符串长度

        public TLV(String tag, int length, String value) {
            this.value = value;
            this.length = length;
            this.tag = tag;
        }
    }

    public static TLV TLVSplite(String data, String Tag, int ValueLengthByte) {
        TLV tlv = null ;
        String[] datas = data.split(Tag);
        int pos = 0;
        for (int i = 0;i <datas.length - 1;i++){
            pos += datas[i].length();
            // A tag counts only where a byte starts, at an even character position.
            if (pos % 2 == 0) {
                String rest = data.substring(pos + Tag.length());
                // The length field is ValueLengthByte bytes, twice as many hex characters, and
                // counts bytes; e.g. ValueLengthByte 1 and length 5 take the value from rest index
                // 2 to 12.
                int length = FileManager.hexToInt(rest.substring(0, ValueLengthByte * 2), 0);
                String value = rest.substring(ValueLengthByte * 2, (ValueLengthByte + length) * 2);
                // TLV is a non-static inner class, so an outer TLVUtils instance is needed.
                tlv = new TLVUtils().new TLV(Tag, length, value);
                break;
            }
            // Steps over the tag so pos lands where the next piece begins.
            pos += Tag.length();
        }
        return tlv;
    }
}
