/*
 * Sums each term's evaluate result, passing the context's state value and parameter. evaluate
 * returns the plain sum, and weight is only stored.
 */
package app.render;

import app.chart.Term;

public final class WeightedTerms {
    public FontInfo context;
    public Term[] terms;
    public float weight;

    public WeightedTerms(FontInfo ctx, Term[] t, float w) {
        context = ctx;
        terms = t;
        weight = w;
    }

    public final float evaluate() {
        // An empty terms array returns 0.
        float result = 0.0F;
        for (Term term : terms) {
            result += term.evaluate(context.state.value, context.parameter);
        }
        return result;
    }
}
