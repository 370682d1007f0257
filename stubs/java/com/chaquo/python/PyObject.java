// Stand-in for Chaquopy's PyObject (see Python.java): a module, on which functions are called, or a result's str().
package com.chaquo.python;

public class PyObject {

    private final Python python;
    private final String modul;
    private final String metin;

    PyObject(Python python, String modul, String metin) {
        this.python = python;
        this.modul = modul;
        this.metin = metin;
    }

    public PyObject callAttr(String ad, Object... args) {
        return new PyObject(python, null, python.cagir(modul, ad, args));
    }

    @Override
    public String toString() {
        return metin;
    }
}
