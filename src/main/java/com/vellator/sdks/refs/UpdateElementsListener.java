package com.vellator.sdks.refs;

import java.util.ArrayList;

/**
 * Receives the active (not expired) windows, see Refs.getActivePromos.
 */
public interface UpdateElementsListener {

	void updatedElements(ArrayList<ElemWindow> array);

}
