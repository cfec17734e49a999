/*
 * Two sort orders, declared with ascending first.
 */
package com.fenvetra.ee.controller.api.constants;

public enum SortDirection
{
    ASC,
    DESC;
}
