package com.fenvivo.nisasabyanyahabibalqolbi;

import android.os.AsyncTask;

/** A track-info lookup running in the background; a screen holds it to cancel it. */
public abstract class InfoTaskBase<Params, Result> extends AsyncTask<Params, Void, Result> {
}
