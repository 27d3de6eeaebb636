/*
 * Base class for the response types here, carrying the shared ResultDto; it is Serializable.
 */
package jp.ixsavel.model.response;

import java.io.Serializable;

public class HttpResponseDto implements Serializable {
    public ResultDto result;
}
