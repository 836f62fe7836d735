package com.vellator.sdks.sets;

/**
 * Common type of the Sets objects (ObjectList, ObjStore).
 */
public interface ObjectInterface {

}
