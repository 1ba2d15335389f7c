// Stand-in for the platform's form metadata: a form's caption is the name of its bos_formmeta row
// (by number) in the in-memory store.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String number) {
        DynamicObjectCollection rows = ORM.select("bos_formmeta", "name",
                new QFilter[]{new QFilter("number", "=", number)}, true);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("No form metadata: " + number);
        }
        return new FormConfig(new LocaleString(rows.get(0).getLocaleString("name")));
    }

    public static class FormConfig {
        private final LocaleString caption;

        FormConfig(LocaleString caption) {
            this.caption = caption;
        }

        public LocaleString getCaption() {
            return caption;
        }
    }
}
