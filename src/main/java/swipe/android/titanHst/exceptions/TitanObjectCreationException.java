/*
 * Unchecked exception reporting that an object of a given class could not be built or used,
 * putting the class's canonical name into the message.
 */
package swipe.android.titanHst.exceptions;

@SuppressWarnings("unused")
public class TitanObjectCreationException extends RuntimeException {

    public TitanObjectCreationException(Class clazz) {
        super("Error creating object class " + clazz.getCanonicalName());

    }

    public TitanObjectCreationException(Class clazz, String errorMessage) {
        super("Error with object class " + clazz.getCanonicalName() + errorMessage);

    }
}
