/*
 * Writes debug output to standard output, switched on and off by one static flag that setDebug
 * sets for every caller in the process. Text messages get a "[Net] " prefix. Byte buffers are
 * dumped as hex rows of sixteen bytes, each with an offset and a printable-character column.
 * Throwables print either a stack trace or their string form. Only hexPrint prints regardless of
 * the flag.
 */
package com.obroren.web.net;

import java.io.Serializable;

public class Debug implements Serializable {
    public static boolean debug = false;
    public static void hexPrint(int v, int size)
    {  
      	String hexString = "0123456789ABCDEF";
        int i;
	int j;

	for( i = size-1; i >= 0; i-- )
	{
	    // Operator precedence makes this ((0xf << 4i) & v) >> 4i, and the final & 0xf picks nibble
	    // i. For v = 0x2A and size 2, i = 1 gives 2 and i = 0 gives 10, so it prints "2A". A
	    // negative byte arrives sign-extended, yet size 2 still shows only its low byte, so -1
	    // prints FF.
	    j = 0xf & ((0xf<<(i*4)) & v) >> (i*4);
	    System.out.print( hexString.charAt( j ) );
	}
    }

      
   public static void print(byte[] b)  
   {  
       Debug.printBuffer(b,b.length);  
   }  
      
   public static void print(Object d)  
   {  
       Debug.print(d.toString());  
   }  
    
   public static void print(String s)  
   {  
       if(debug)  
       	{  
       	    if(s==null)  
       	    	return;  
       	    System.out.println("[Net] "+s);  
       	}  
   	}  
      
   public static void print(String message, byte[] buffer)  
   {  
       Debug.print(message);  
       Debug.printBuffer(buffer);  
   }  
      
   public static void printBuffer(byte[] buffer)  
   {  
       Debug.printBuffer(buffer,buffer.length);  
   }  
      
   public static void printBuffer(byte[] buffer, int length)  
   {  
       if (!debug)  
            return;  
    
   		// Sixteen blanks give one slot per byte of the current row, so setCharAt(i % 16) always
   		// has a slot to write.
   		StringBuffer chars = new StringBuffer("                ");  
      	System.out.print("; 00000000: ");  
      	for (int i=0; i < length; i++) {  
      	   // At each 16-byte boundary after the first, the finished row's characters close that
      	   // line. The next line opens with offset i as eight hex digits, and the column is
      	   // blanked for the new row.
      	   if (( (i % 16) == 0) && (i != 0)) {  
      	       // add new line...  
             System.out.println("[" + chars + "]");  
             System.out.print("; ");  
             Debug.hexPrint(i, 8);            
      	       System.out.print(": ");  
      	       for (int j=0; j < 16; j++) {  
   		    		chars.setCharAt(j,' ');  
             }  
       	    }  
       	      
       	    Debug.hexPrint(buffer[i],2);  
       	      
       	    System.out.print(" ");  
       	    // Bytes are signed, so values 128 to 255 arrive negative and fall under the first
       	    // test. They and control bytes show as a dot.
       	    if ((buffer[i] < 32) || (buffer[i] > 127))  
       	   		chars.setCharAt(i%16,'.');  
        	else  
       	    	chars.setCharAt(i%16, (char) buffer[i]);  
      	} // for  
       	// Pads a short last row with three spaces per missing byte so its character column lines
       	// up. Length 20 leaves 4 bytes on the last row, so 12 blanks are added. Length 0 pads a
       	// full row and prints an empty column.
       	if (((length % 16)  !=0) || (length ==0)) {  
   	    	for (int j=0; j < (16 - (length % 16)); j++) {  
      	   		System.out.print("   ");  
          }  
   		}  
      		System.out.println("[" + chars + "]");  
      	      	      
   }  
      
   public static void printTrace(Throwable e)  
   {  
       if(!debug)  
           return;  
       // Exceptions print a stack trace to standard error, while other throwables, such as errors,
       // print only their string form through the prefixed path.
       if(e instanceof Exception)  
       {  
       	    e.printStackTrace();  
   	   }  
   	   else  
   	   {  
           Debug.print(e.toString());  
       }  
   }  
      
      
      
    public static void setDebug(boolean debug) {  
        Debug.debug=debug;  
    }
}
