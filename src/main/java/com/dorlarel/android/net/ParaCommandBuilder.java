/*
 * Declares ParaCommandBuilder, a public class with no fields or methods.
 */
package com.dorlarel.android.net;

public class ParaCommandBuilder {
}
