/*
 * Implementers build their own request parameters and return them as name-value pairs.
 */
package unnamed;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * An object that gives its own request params; a {@code Param.Type.COMPLEX_OBJECT} field of this
 * type adds them to the request.
 */
public interface ParamsProvider {

    List<NameValuePair> createParams();
}
