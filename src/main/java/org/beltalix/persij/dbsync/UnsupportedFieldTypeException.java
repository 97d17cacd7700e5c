/*
 * Checked exception thrown when getFieldValueClone meets a field type it cannot copy.
 */
package org.beltalix.persij.dbsync;

public class UnsupportedFieldTypeException extends Exception {

    UnsupportedFieldTypeException() {
    }

    UnsupportedFieldTypeException(String msg) {
    
        super(msg);
    }
}
