/*
 * Checks that ProductFormatter's short style turns a product's ISO 8601 duration unit into words:
 * singular and plural forms, and only the parts that are present.
 */
package com.torsarix.cm.lib.core.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.utils.ProductFormatter.ProductFormatterStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductFormatterTest {

    private static String format(String unit) {
        Product product = new Product();
        product.setUnit(unit);
        return new ProductFormatter(RuntimeEnvironment.getApplication(),
                ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_SHORT).productToString(product);
    }

    @Test
    public void passDurationReadsInDaysHoursAndMinutes() {
        // P1DT2H30M has all three parts. P7DT1M has no hour part, so that part is left out. PT1H
        // has only a time part.
        assertEquals("1 day 2 hours 30 minutes", format("P1DT2H30M"));
        assertEquals("7 days 1 minute", format("P7DT1M"));
        assertEquals("1 hour", format("PT1H"));
    }
}
