/*
 * Holds one reading value with an optional flow, stamped when created.
 */
package com.raldabex;

/**
* Data message
* 
*/

class Data {
  double value = 0f;
  long timestamp = 0L;
  Double flow = null;

  Data (double value, Double flow) {
    this.value = value;
    this.flow = flow;
    // Wall-clock milliseconds at construction.
    this.timestamp = System.currentTimeMillis();
  }
}
