package org.brinorel.qms.rcp.util;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.brinorel.qms.product.Products;

/**
 * Tells which product runs.
 */
public final class ProductUtil {

	private ProductUtil() {
	}

	/**
	 * The name of the running product, as its product definition gives it;
	 * jRaven when the program runs without one.
	 * 
	 * @return the product's name
	 */
	public static String getActiveProduct() {
		IProduct product = Platform.getProduct();
		if (product != null && product.getName() != null) {
			return product.getName();
		}
		return Products.JRAVEN.getName();
	}

	/**
	 * The running product.
	 * 
	 * @return the product whose name is {@link #getActiveProduct()}, or null
	 *         when it is none of {@link Products}
	 */
	public static Products getProducts() {
		return Products.forName(getActiveProduct());
	}
}
