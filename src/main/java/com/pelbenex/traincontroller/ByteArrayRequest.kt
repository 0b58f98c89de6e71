/*
 * A Volley GET request that hands the response body to the listener as raw bytes, without parsing
 * it. Failures go to the error listener passed to the base Request.
 */
package com.pelbenex.traincontroller

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * A GET request that delivers the raw response body as binary data
 */
class ByteArrayRequest(url: String, listener: Response.Listener<ByteArray> ,
                       errorListener: Response.ErrorListener ) : Request<ByteArray> (Request.Method.GET, url, errorListener)
{
    private var mListener: Response.Listener<ByteArray>? = listener

    override fun parseNetworkResponse (response: NetworkResponse?): Response<ByteArray>
    {
        // The parsed cache headers let Volley store and reuse this response.
        return Response.success (response?.data, HttpHeaderParser.parseCacheHeaders (response))
    }

    override fun deliverResponse (response: ByteArray?)
    {
        mListener?.onResponse (response)
    }
}
