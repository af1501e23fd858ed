/*
 * Empty class with no fields or methods.
 */
package de.zalritro.idgard.dto;

public class Test {

}
