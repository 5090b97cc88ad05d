// Stand-in for the Google sign-in service's failure, with its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("Status code $statusCode")
