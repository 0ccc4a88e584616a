package com.obrolin.textual.protocol.incoming;

import java.util.List;

/**
 * The server's predictions for one completion request. Each text starts at the request's current
 * token.
 */
public final class Inform {
    public List<Prediction> predictions;

    public static final class Prediction {
        public String text;
        public double logprob;
    }
}
