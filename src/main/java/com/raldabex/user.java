package com.raldabex;

/**
 * User code class. Every event hook and helper has its default in userBase; user code hides the
 * static methods it needs by declaring them again here.
 */
public class user extends userBase {
}
