/*
 * Declares an empty marker annotation with default class retention, so it carries no checks at
 * runtime.
 */
package ru.velletra;

public @interface NonNull {
}
