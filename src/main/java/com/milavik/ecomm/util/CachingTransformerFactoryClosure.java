/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.milavik.ecomm.util;

class CachingTransformerFactoryClosure {}
