/*
 * Parses a JSON string into the class given at construction, using the shared property-ignoring
 * ObjectMapper. A parse failure is rethrown as IllegalStateException, because Func1 cannot throw
 * the checked IOException.
 */
package jp.ixsavel.rx.functions;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import jp.ixsavel.databind.ObjectMapperProxy;

import rx.functions.Func1;

public class ConvertStringFunc1<T> implements Func1<String, T> {
    private Class mTargetClass;

    public ConvertStringFunc1(final Class targetClass) {
        mTargetClass = targetClass;
    }

    @Override
    public T call(final String s) {
        ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
        try {
            return (T) mapper.readValue(s, mTargetClass);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
