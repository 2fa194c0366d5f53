/*
 * Empty class with no members or behaviour of its own.
 */
package com.ol.apisdk;

public class ApiGet {
}
