// Stand-in for Play services' Api (not in the served play-services-basement): names an API a GoogleApiClient can use.
package com.google.android.gms.common.api;

public final class Api<O> {
}
