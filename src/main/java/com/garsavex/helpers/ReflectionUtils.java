package com.garsavex.helpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reflection helpers.
 */
public class ReflectionUtils {

    /**
     * Returns a list of {@link Field}s declared by the {@code cls} class and all its superclasses.
     *
     * @param cls the target class.
     *
     * @return a list of {@link Field}s of the {@code cls} class and its superclasses.
     */
    public static List<Field> getAllFieldsList(Class<?> cls) {
        if (null == cls) {
            throw new IllegalArgumentException("The class must not be null!");
        }

        final List<Field> allFields = new ArrayList<>();
        Class<?> currentClass = cls;

        // Walks up to Object, whose superclass is null; subclass fields come first, and private
        // and hidden fields are all included.
        while (currentClass != null) {
            Collections.addAll(allFields, currentClass.getDeclaredFields());
            currentClass = currentClass.getSuperclass();
        }

        return allFields;
    }

}
