/*
 * Console program that builds an 11-character string from one base byte plus fixed offsets, then
 * prints it, each byte value, a length check and each character's code. The bytes are built twice,
 * once in the method that returns the string and again in the printing helper. The two sets of
 * offsets must stay identical for the printed breakdown to match the result.
 */
package com.ralrazo.app;

public class AuthPluginTest {

    /**
     * Every offset keeps each value below 128, so casting a byte back to char yields one plain
     * ASCII character per position. On an exception the method returns a fallback string instead,
     * which is not 11 characters long.
     */
    private static String generateSecretCode() {
        byte[] c = new byte[11];
        byte t = (byte) 0x50;
        
        try {
            c[0] = t;              // 80 'P'
            c[1] = (byte)(t - 4);  // 76 'L'
            c[2] = (byte)(t - 15); // 65 'A'
            c[3] = (byte)(t - 13); // 67 'C'
            c[4] = (byte)(t - 11); // 69 'E'
            c[5] = (byte)(t - 8);  // 72 'H'
            c[6] = (byte)(t - 1);  // 79 'O'
            c[7] = (byte)(t - 4);  // 76 'L'
            c[8] = (byte)(t - 12); // 68 'D'
            c[9] = (byte)(t - 11); // 69 'E'
            c[10] = (byte)(t + 2); // 82 'R'
            
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < 11; i++) {
                result.append((char)c[i]);
            }
            
            return result.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    public static void main(String[] args) {
        String result = generateSecretCode();
        System.out.println("Generated key: " + result);
        
        // 详细计算过程
        System.out.println("\nDetailed calculation process:");
        printByteValues();
        
        // 验证结果
        System.out.println("\nVerification:");
        // Checks for null before reading the length; the fallback string from the generator would
        // print false here.
        System.out.println("Result length == 11: " + (result != null && result.length() == 11));
        
        // 验证字符ASCII码
        System.out.println("\nASCII codes of the result:");
        // Casting each char to int prints its code point beside it.
        for (int i = 0; i < result.length(); i++) {
            System.out.println(result.charAt(i) + ": " + (int)result.charAt(i));
        }
    }
    
    private static void printByteValues() {
        byte[] c = new byte[11];
        
        try {
            System.out.println("Base calculations: t=80, d=255, m=2");
            byte t = (byte) 0x50;
            
            c[0] = t;              // 80 'P'
            c[1] = (byte)(t - 4);  // 76 'L'
            c[2] = (byte)(t - 15); // 65 'A'
            c[3] = (byte)(t - 13); // 67 'C'
            c[4] = (byte)(t - 11); // 69 'E'
            c[5] = (byte)(t - 8);  // 72 'H'
            c[6] = (byte)(t - 1);  // 79 'O'
            c[7] = (byte)(t - 4);  // 76 'L'
            c[8] = (byte)(t - 12); // 68 'D'
            c[9] = (byte)(t - 11); // 69 'E'
            c[10] = (byte)(t + 2); // 82 'R'
            
            for (int i = 0; i < 11; i++) {
                // Widening a byte to int sign-extends it; with these offsets no value is negative.
                System.out.println("c[" + i + "] = " + (int)c[i] + " (" + (char)c[i] + ")");
            }
            
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 11; i++) {
                sb.append((char)c[i]);
            }
            System.out.println("Final string: " + sb.toString());
        } catch (Exception e) {
            System.out.println("Exception during calculation: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
