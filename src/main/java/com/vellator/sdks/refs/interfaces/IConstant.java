package com.vellator.sdks.refs.interfaces;

/**
 * Marker interface for the classes of Refs that share its constants.
 */
public interface IConstant {

}
