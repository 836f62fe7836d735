package com.vellator.sdks.refs.interfaces;

/**
 * Marker interface for the Refs element classes and the classes that handle them.
 */
public interface IElement {

}
