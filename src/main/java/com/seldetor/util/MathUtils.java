/*
 * Copies float arrays, using Arrays.copyOf and Arrays.copyOfRange on Gingerbread and later and a
 * manual loop on older platforms.
 */
package com.seldetor.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;

public class MathUtils {
	
	public static float[] copyOf(float[] original, int newLength) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			return nativeCopyOf(original, newLength);
        }else{
        	// The older path reuses the range overload from index 0, so a longer newLength pads
        	// with zeros; copying 3 elements to length 5 leaves two trailing zeros.
        	return copyOf(original, 0, newLength);
        }		
    }
	 
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static float[] nativeCopyOf(float[] original,int newLength){
		return Arrays.copyOf(original, newLength);
	}
	
	public static float[] copyOf(float[] original, int start, int end) {
	     float []copy = null;
	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
	    	 copy= nativeCopyOfRange(original, start, end);
	     }else{
	    	copy = new float[end - start];
		    for(int i = 0; i<end - start; i++){
		    	// The loop stops at the end of the source, so the remaining slots stay 0 instead
		    	// of throwing.
		    	if(start + i >= original.length){
		    		break;
		    	}
		    	copy[i] = original[i + start];
		    }
	     }
	     return copy;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static float[] nativeCopyOfRange(float[] original, int start, int end){
		return Arrays.copyOfRange(original, start, end);	
	}
}
