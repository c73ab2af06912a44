/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.bh.price.control.mid;

public class MobileInStoreDealController {
}
