/*
 * Converts between three identifier forms: an OBID, a 14-character UID and a hyphenated
 * 36-character GUID. An OBID is read by position: its first six characters give a date and time
 * through the base-60 alphabet, indices 7 to 12 a site, 13 to 20 a database number and, for GUIDs,
 * 21 to 23 a server. convertObidToUid packs those fields as 20 hex digits, and
 * UGSBase64LikeEncoding maps every three hex digits to two characters of a 64-character alphabet.
 * decodeUid reverses that into nibbles and regroups them with convertToInt, and generateGUID
 * builds GUID text from an offset, time, host and server for either source.
 */
package com.teamcenter.datamapper.utils;

import java.util.Calendar;

/**
 * This class exposes UID and GUID utility methods that can be leveraged for converting the UID to GUID and vice
 * versa.
 * As part of this conversion, it is important to also provide extraction of the time from the OBID.
 */
public class UIDUtil
{
    /**
     * A character's position in this string is its digit value, so the alphabet holds 60 symbols;
     * indexOf yields -1 for any other character.
     */
    private static final String BASE_60_DECODE  = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567";

    /**
     * Converts an OBID to a UID string.
     * 
     * @param obid The ITK obid object [o]
     * 
     * @return The uid for the provided object id.
     */
    public static String convertObidToUid(String obid)
    {
        // The database field ends at index 21, so shorter OBIDs are rejected before substring can
        // throw.
        if (obid.length() < 21)
        {
            throw new IllegalArgumentException("Invalid obid found in UIDUtil.convertObidToUid");
        }

        long time = getTimeFromObid(obid);

        // Index 6 is skipped: the site takes indices 7 to 12 and the database number 13 to 20.
        String site = obid.substring(7, 13);
        String db = obid.substring(13, 21);

        // The widths are minimums, so a value needing more digits pushes later fields right. Only
        // the first 20 hex characters reach encode. The time goes in as seconds, which fit its
        // eight digits.
        String tmpstr = String.format("%04x%08x%08x\n", base60decode(db), time / 1000, base60decode(site));

        // Only the first 20 hex characters go to encode, which drops the trailing newline of the
        // format string. encode returns 15 characters, the last a zero char, and the second
        // substring removes it.
        return UGSBase64LikeEncoding.encode(tmpstr.substring(0, 20)).substring(0, 14);
    }

    /**
     * Converts an OBID to a GUID string.
     * 
     * @param obid The ITK obid object [o]
     * 
     * @return The guid for the provided object id.
     */
    public static String convertObidToGuid(String obid)
    {
        // The server field ends at index 24, so this check is stricter than the UID one.
        if (obid.length() < 24)
        {
            throw new IllegalArgumentException("Invalid obid found in UIDUtil.convertObidToGuid");
        }

        long time = getTimeFromObid(obid);

        String site = obid.substring(7, 13);
        String db = obid.substring(13, 21);
        String server = obid.substring(21, 24);

        // Unlike the UID path, the time here stays in milliseconds rather than being divided down
        // to seconds.
        return generateGUID(36, base60decode(db), time, site, server);
    }

    /**
     * Returns the calendar date time from an OBID.
     * 
     * @param obid The OBID to extract time from
     * 
     * @return The time as a long
     */
    public static long getTimeFromObid(String obid)
    {
        if (obid.length() < 6)
        {
            throw new IllegalArgumentException("Invalid obid found in UIDUtil.getTimeFromObid");
        }

        // Each of the first six characters is one base-60 digit, so each field ranges from 0 to
        // 59, and an unknown character gives -1.
        int yearsSince1990 = base60decode(obid.charAt(0));
        int month = base60decode(obid.charAt(1));
        int day = base60decode(obid.charAt(2));
        int hr = base60decode(obid.charAt(3));
        int min = base60decode(obid.charAt(4));
        int sec = base60decode(obid.charAt(5));

        Calendar calendar = Calendar.getInstance();
        // clear resets every field, milliseconds included, so the same OBID always yields the same
        // instant in the default time zone.
        calendar.clear();
        calendar.set(yearsSince1990 + 1990, month, day, hr, min, sec);

        return calendar.getTimeInMillis();
    }

    public static int base60decode(int charToDecode)
    {
        return BASE_60_DECODE.indexOf(charToDecode);
    }

    public static int base60decode(String string)
    {
        int result = 0;
        char[] chars = string.toCharArray();
        for (int charIndex = 0; charIndex < chars.length; charIndex++)
        {
            // Horner's rule, most significant character first: for "ba", b is 1 and a is 0, giving
            // 1*60+0 = 60. An unlisted character adds -1.
            result = result * 60 + base60decode(chars[charIndex]);
        }
        return result;
    }

    /**
     * Concatenates the hex offset, the hex time, and the host and server with '-' and '_' removed.
     * It pads with repeated hex time up to length-4, inserts four separators at indices 8, 13, 18
     * and 23, then pads again and cuts to length. For length 36, 32 characters plus four '-' give
     * 36.
     */
    public static String generateGUID(int length, int offset, long time, String host, String server)
    {
        String hexTime = Long.toHexString(time);
        StringBuffer sbuf = new StringBuffer(length);
        sbuf.append(Integer.toHexString(offset)); // Offset
        sbuf.append(hexTime); // Time
        host = StringUtil.replace(host, "-", "");
        host = StringUtil.replace(host, "_", "");
        sbuf.append(host); // Host
        server = StringUtil.replace(server, "-", "");
        server = StringUtil.replace(server, "_", "");
        sbuf.append(server); // Server
        // For length 36 this padding makes index 23 exist before the inserts; hexTime is never
        // empty, so the loop ends.
        while (sbuf.length() < (length - 4))
        {
            sbuf.append(hexTime);
        }
        // Only length 36 gets dashes; any other length uses underscores.
        char sepChar = length == 36 ? '-' : '_';
        sbuf.insert(8, sepChar);
        sbuf.insert(13, sepChar);
        sbuf.insert(18, sepChar);
        sbuf.insert(23, sepChar);
        if (sbuf.length() < length)
        {
            while (sbuf.length() < length)
            {
                sbuf.append(hexTime);
            }
        }
        // Cuts off anything the padding or a long host or server pushed past length.
        sbuf.setLength(length);
        return sbuf.toString();
    }

    // Decoded parts of a UID
    static class UIDInfo
    {
        /**
         * Each field holds a run of nibbles from decodeUid: offset takes 4, time 8 and site 8,
         * matching the %04x%08x%08x layout used when encoding.
         */
        long time;
        long offset;
        long site;

        @Override
        public String toString()
        {
            return ("UidInfo{site=" + site + " time=" + time + " offset=" + offset + "}");
        }
    }

    public static String convertUidToGuid(String uid)
    {
        try
        {
            UIDInfo uidInfo = decodeUid(uid);
            // The site number is passed as decimal text and the server as "0". Any failure while
            // decoding prints the stack trace and returns null.
            return generateGUID(36, (int) uidInfo.offset, uidInfo.time, String.valueOf(uidInfo.site), "0");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static UIDInfo decodeUid(String uid)
    {
        // The result holds one 4-bit value per byte, in the order encode read the hex digits.
        byte[] data = UGSBase64LikeEncoding.decode(uid);
        UIDInfo uidInfo = new UIDInfo();
        uidInfo.offset = UIDUtil.convertToInt(data, 0, 4);
        uidInfo.time = UIDUtil.convertToInt(data, 4, 12);
        uidInfo.site = UIDUtil.convertToInt(data, 12, 20);
        return uidInfo;
    }

    static class UGSBase64LikeEncoding
    {

        private static String encode(String hexString) throws IllegalArgumentException
        {
            if (hexString.length() < 20)
            {
                throw new IllegalArgumentException("base 64 encoding failed for " +
                        "'" + hexString + "'" + " - the string is not long enough");
            }
            // Fifteen slots: fourteen encoded characters plus a trailing zero.
            byte[] uid = new byte[15];
            String hexChars = "0123456789abcdef";
            String base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_$";
            int[] data = new int[21];
            for (int hexIndex = 0; hexIndex < 20; hexIndex++)
            {
                data[hexIndex] = hexChars.indexOf(hexString.charAt(hexIndex));
                if (data[hexIndex] == -1)
                {
                    throw new IllegalArgumentException("base 64 encoding failed for " +
                            "'" + hexString + "'" + " - " +
                            "'" + hexString.charAt(hexIndex) + "'" + " is not a valid hex char");
                }
            }
            // A zero nibble pads the 20 digits to 21, so the last odd step has a partner.
            data[20] = 0;
            int j = 0;
            for (int i = 0; i < 14; i++)
            {
                int b64;
                // Even steps take a whole nibble plus the low two bits of the next as bits 4-5.
                // Odd steps take that nibble's high two bits plus the following nibble shifted up
                // two. Digits 3,a,5 give 3+(2<<4) = 35, then 2+(5<<2) = 22.
                if ((i & 1) == 0)
                {
                    b64 = data[j++];
                    b64 += ((data[j] & 3) << 4);
                }
                else
                {
                    b64 = (data[j++] & 12) >> 2;
                    b64 += ((data[j++]) << 2);
                }

                if ((b64 < 0) || (b64 > base64Chars.length()))
                {
                    throw new RuntimeException("base 64 encoding failed for " +
                            "'" + hexString + "'" + " - " +
                            "invalid character " + "'" + b64 + "'");
                }

                uid[i] = (byte) base64Chars.charAt(b64);
            }
            uid[14] = 0;
            return new String(uid);
        }

        private static byte[] decode(String encodedString)
        {
            byte[] data = new byte[30];

            // Only the first 14 bytes are read; a shorter string throws
            // ArrayIndexOutOfBoundsException.
            byte[] uidBytes = encodedString.getBytes();

            int j = 0;
            for (int i = 0; i < 14; i++)
            {

                int uc = uidBytes[i];
                int b64;
                if ((uc >= 'A') && (uc <= 'Z'))
                {
                    b64 = uc - 'A';
                }
                else if ((uc >= 'a') && (uc <= 'z'))
                {
                    b64 = (uc - 'a' + 26);
                }
                else if ((uc >= '0') && (uc <= '9'))
                {
                    b64 = (uc - '0' + 52);
                }
                else
                {
                    switch (uc)
                    {
                    case ('_') :
                        b64 = 62;
                        break;
                    case ('$') :
                        b64 = 63;
                        break;
                    default:
                        b64 = 255;
                    }

                }

                if (b64 == 255)
                {
                    throw new IllegalArgumentException("base 64 decoding failed for " +
                            "'" + encodedString + "'" + " " +
                            "due to invalid character " + "'" + b64 + "'");
                }

                // This mirrors encode. Even steps write the low four bits and start the next
                // nibble with bits 4-5. Odd steps add their low two bits as that nibble's high
                // bits and write bits 2-5 as a new nibble. Fourteen characters fill 21 of the 30
                // slots.
                if ((i & 1) == 0)
                {
                    data[j++] = ((byte) (b64 & 15));
                    data[j] = ((byte) ((b64 & 48) >> 4));
                }
                else
                {
                    data[j++] += ((byte) ((b64 & 3) << 2));
                    data[j++] = ((byte) ((b64 & 60) >> 2));
                }

            }

            return data;
        }

    }

    /**
     * Reads data[start..end) as big-endian hex nibbles; eight nibbles fill 32 bits of the long.
     */
    static long convertToInt(byte[] data, int start, int end)
    {
        long value = 0;

        for (int i = start; i < end; i++)
        {
            value = value << 4 | data[i];
        }

        return value;
    }
}
