package org.brinorel.qms.product;

/**
 * The products that run on the platform.
 */
public enum Products {

	/** jRaven. */
	JRAVEN("jRaven");

	private final String name;

	private Products(String name) {
		this.name = name;
	}

	/**
	 * The product's name, as its product definition gives it.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * The product of the given name.
	 * 
	 * @param name
	 *            a product's name
	 * @return the product, or null when none has that name
	 */
	public static Products forName(String name) {
		for (Products product : values()) {
			if (product.name.equals(name)) {
				return product;
			}
		}
		return null;
	}
}
