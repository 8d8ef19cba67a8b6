/*
 * Shows the fragment_404 layout as a page of its own, titled in the breadcrumb with the error_404
 * string.
 */
package com.raltedor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.includes.tools.ToolsRes;

/**
 * Affiche une page erreur.
 */
public class ErrorFragment extends ParentFragment {

    /**
     * The breadcrumb is set at construction, so it is ready before any view is created.
     */
    public ErrorFragment() {
        breadcrumb = ToolsRes.getString(R.string.error_404);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_404, container, false);
    }
}
