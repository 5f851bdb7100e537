/*
 * Rebuilds an object from bytes written by Java serialization, returning null when the class is
 * unknown or the bytes cannot be read.
 */
package app.crash.wear;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ObjectDeserializer {

    public static Object deserialize(byte[] byteArray) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(byteArray));
            Object result = ois.readObject();
            ois.close();
            return result;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
