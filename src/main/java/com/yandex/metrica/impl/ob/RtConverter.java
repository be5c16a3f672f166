/*
 * Converts between rt and pp.a.h in both directions by copying five fields in the same order,
 * passing the third field through ta.a each way. b takes an untyped object, casts it to rt and
 * runs the rt-to-pp.a.h direction.
 */
package com.yandex.metrica.impl.ob;

import androidx.annotation.NonNull;

public class RtConverter implements lc<rt, pp.a.h> {
    @NonNull
    public pp.a.h a(@NonNull rt ruleData) {
        pp.a.h result = new pp.a.h();
        result.b = ruleData.a;
        result.c = ruleData.b;
        result.d = ta.a(ruleData.c);
        result.e = ruleData.d;
        result.f = ruleData.e;
        return result;
    }

    @NonNull
    @Override
    public rt a(@NonNull pp.a.h proto) {
        return new rt(
                proto.b,
                proto.c,
                ta.a(proto.d),
                proto.e,
                proto.f
        );
    }

    @NonNull
    @Override
    public Object b(@NonNull Object state) {
        return a((rt) state);
    }
}
