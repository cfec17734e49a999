/*
 * Static helpers for persistent objects. The main one returns an array of per-element copies made
 * with copy(), and the single-object copy method always throws.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.lang.reflect.Array;
import java.util.Collection;

@UiCodeGen
@TSCodeGen(exclude=true)
public class PersistentObjectHelper {

    static int size(Collection objs) {
        return objs.size();
    }  
            
    static APersistentObject copyPersistentObject() {
        throw new UnsupportedOperationException("Cannot support copy");
    }
    
    /**
     * A null input yields an empty array of clazz, never null. Otherwise it returns a same-length
     * array in the same order, so three inputs give three copies. Each element must be non-null,
     * because copy() is called on it.
     */
    static <T extends APersistentObject> T[] getObjectCopies(Class<T> clazz, T[] objects) 
    {
        if (objects == null)
        {
            return (T[]) Array.newInstance(clazz, 0);
        }    
        
        T[] copies = (T[]) Array.newInstance(clazz, objects.length);
        
        int i = 0;
        for (T object : objects)
        {
            copies[i++] = (T) object.copy();
        }
        
        return copies;
    }
    
    
}
