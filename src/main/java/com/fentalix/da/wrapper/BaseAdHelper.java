/*
 * Empty abstract base that declares no members or behaviour.
 */
package com.fentalix.da.wrapper;

public abstract class BaseAdHelper {
    
}
