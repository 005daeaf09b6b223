/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.milavik.ecomm.util;

class BeanContainerClosure {}
