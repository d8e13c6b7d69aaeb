/*
 * Holds a process-wide fire status in a static int that starts at -2; GraphView sets it to 1 on
 * each pump pull and shot, and every set is logged at debug level.
 */
package valdavel.pro;

import android.app.Application;
import android.util.Log;

public class  Mystatus extends Application
{
	 public static int  firestatus = -2;
     //获得当前firestatus的值
     public static int  getFireStatus()
     {
         return firestatus;
     }
     //设置firestatus的数值
     public static void setFireStatus(int status)
     {
    	 firestatus=status;
    	 Log.d("Tg-downloadstatus", String.valueOf(firestatus));
     }
}
