/*
 * Declares two callbacks for requesting the next or the previous page.
 */
package de.zalritro.idgard.listeners;

public interface DocListener {

    void loadNextPage();

    void loadPreviousPage();
}
