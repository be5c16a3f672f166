package com.yandex.metrica.impl.ob;

import androidx.annotation.NonNull;

public class RtConverter implements lc<rt, pp.a.h> {
    @NonNull
    public pp.a.h a(@NonNull rt ruleData) {
        pp.a.h result = new pp.a.h();
        result.b_3 = ruleData.a;
        result.c = ruleData.b;
        result.d = ta.a(ruleData.c);
        result.e = ruleData.d;
        result.f = ruleData.e;
        return result;
    }

    @NonNull
    @Override
    public rt a(@NonNull pp.a.h ruleData) {
        return new rt(
                ruleData.b_3,
                ruleData.c,
                ta.a(ruleData.d),
                ruleData.e,
                ruleData.f
        );
    }

    @NonNull
    @Override
    public Object b(@NonNull Object state) {
        return a((rt) state);
    }
}
