/*
 * Derives an integer version from the string "3.4.0" and offers a deep copy built by serializing
 * an object and then reading it back.
 */
package sms.verify.core;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class VersionUtils {
    //获取版本号
    public static int getVersionCode() {
        StringBuffer digits =new StringBuffer();
        if (!TextUtils.isEmpty("3.4.0")) {
            String parts [] ="3.4.0".split("\\.");
            if(parts!=null && parts.length >0) {
                digits.append(parts[0]);
                for( int i=1;i<parts.length;i++) {
                    // Single-digit parts get a leading zero so that each part fills two digits:
                    // "3", "04", "00" joins to "30400", the same value as SdkConfig.versionCode.
                    // Longer parts such as "12" are appended unchanged, and empty parts are
                    // skipped.
                    if (!TextUtils.isEmpty(parts[i]) && parts[i].length() < 2) {
                        digits.append("0").append(parts[i]);
                    } else if (!TextUtils.isEmpty(parts[i]) && parts[i].length() >= 2) {
                        digits.append(parts[i]);
                    }
                }
            }
        }
        return Integer.valueOf(digits.toString().trim());
    }

    public static Object deepCopy(Object o)
    {
        try
        {
            ByteArrayOutputStream baoutStream = new ByteArrayOutputStream();
            ObjectOutputStream ooutStream = new ObjectOutputStream(baoutStream);
            ooutStream.writeObject(o);
            ooutStream.close();

            // 根据二进制数据反序列化对象
            ByteArrayInputStream bainStream = new ByteArrayInputStream(
                    baoutStream.toByteArray());
            ObjectInputStream ooinStream = new ObjectInputStream(bainStream);
            Object copy = ooinStream.readObject();
            ooinStream.close();
            return copy;
        }
        catch (Exception e)
        {
            // Any failure yields null, including a NotSerializableException when the object graph
            // holds a non-Serializable object. A null input comes back as null without error.
            return null;
        }
    }
}
