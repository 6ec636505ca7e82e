/*
 * Holds a parsed router reply whose result is one integer, together with its id and error text.
 */
package com.pelnemex.airmoreplus.router.model;

public class RouterIntResult {
    public String id;
    public String error;
    public int result;

    @Override
    public String toString() {
        return "id=" + this.id + "\nerror=" + this.error + "\nresult=" + this.result;
    }
}
