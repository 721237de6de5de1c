/*
 * Turns setting definitions (maps with keys such as "type", "options", "range", "length",
 * "subtype", "name" and "default") into value descriptors for the UI. getSettings picks a
 * CommandSettings subclass by type. Each subclass constructor writes type-specific keys into both
 * the incoming settings map and its own valueElem, then calls addMoreInfo last to attach the
 * shared keys. getInstanceSettings runs every definition of a list through getSettings and wraps
 * the results in one composite map. The settings maps passed in are changed in place and end up
 * nested inside the results.
 */
package com.dranotia.clientui.device.settings;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;

public class CommandRefactoringFactory {

    /**
     * Checks run in this order, so the order decides the class: a "String" with "options" becomes
     * CustomSettingsCommand and never reaches the StringCommand branch, and an "Integer" splits on
     * whether "options" is present. A type matching no branch returns null.
     */
    public CommandSettings getSettings(MapElem settings, MapElem labels) {
        if (settings.getChild("type").stringValue().equals("Boolean")) {
            return new BooleanCommand(settings, labels);
        } else if ((settings.getChild("type").stringValue().equals("Integer") || "String".equals(settings.getChild("type").stringValue()))
            && settings.hasChild("options")) {
            return new CustomSettingsCommand(settings, labels);
        } else if (settings.getChild("type").stringValue().equals("Integer") && !settings.hasChild("options")) {
            return new RangeComboCommand(settings, labels);
        } else if ("BinaryString".equals(settings.getChild("type").stringValue())) {
            return new BinaryStringCommand(settings, labels);
        } else if ("String".equals(settings.getChild("type").stringValue()) && !settings.hasChild("options")) {
            return new StringCommand(settings, labels);
        } else {
            return null;
        }
    }

    /**
     * An empty definition list returns an empty map with none of the keys below. Every definition
     * must have a type that getSettings maps to a class, because its result is dereferenced
     * directly.
     */
    public Element getInstanceSettings(ListElem instanceDefs, MapElem labels, StringElem instanceContext) {
        MapElem inst = new MapElem();
        MapElem variableInfo = new MapElem();

        ListElem fieldsList = new ListElem();
        if (instanceDefs.getNumChildren() > 0) {
            for (int i = 0; i < instanceDefs.getNumChildren(); i++) {

                CommandSettings set = getSettings((MapElem) instanceDefs.getChild(i), labels);

                MapElem revSettings = (MapElem) (set.getElement());
                // Only each descriptor's valueElem goes into the list, not the CommandSettings
                // object itself.
                fieldsList.add(revSettings);
            }
            inst.addChild("primaryKey", new IntegerElem(0));
            ListElem supportedOperationsList = new ListElem();

            supportedOperationsList.add(new StringElem("add"));
            supportedOperationsList.add(new StringElem("modify"));
            supportedOperationsList.add(new StringElem("remove"));
            supportedOperationsList.add(new StringElem("removeAll"));
            inst.addChild("fields", fieldsList);
            inst.addChild("supportedOperations", supportedOperationsList);
            inst.addChild("commandType", new StringElem("CompositeEmbedded"));
            variableInfo.addChild("variableInformation", inst);
            // The same context string serves as both name and label of the composite entry, and
            // the whole labels map is attached alongside.
            variableInfo.addChild("name", instanceContext);
            variableInfo.addChild("label", instanceContext);
            variableInfo.addChild("labels", labels);
        }

        return variableInfo;

    }

    /**
     * Although this extends MapElem, callers get the built descriptor from getElement, which
     * returns valueElem rather than this object.
     */
    public abstract class CommandSettings extends MapElem {

        /**
         * Filled by subclass constructors before addMoreInfo runs. CustomSettingsCommand replaces
         * it with the options map.
         */
        MapElem valueElem = new MapElem();

        void addMoreInfo(MapElem settings, MapElem labels) {
            if (settings.hasChild("length")) {

                // "length" is either a map holding "max" or a plain number. For example {max: 32}
                // gives maxLength 32 and 16 gives 16. The key is then dropped, so only maxLength
                // remains.
                settings.addChild("maxLength", settings.hasChild("length")
                    ? (settings.getChild("length") instanceof MapElem && settings.getChild("length").hasChild("max")
                        ? new IntegerElem(settings.getChild("length").getChild("max").intValue())
                        : new IntegerElem(settings.getChild("length").intValue())) : new IntegerElem(63));
                settings.removeChild("length");

            }

            // Adds "No" only when the definition gives no readOnly flag, so an explicit value is
            // kept.
            if (!settings.hasChild("variableFlags.readOnly"))
                settings.addChild("variableFlags.readOnly", new StringElem("No"));
            // The labels map must hold an entry keyed by the setting's name. That entry's string
            // becomes the visible label.
            String name = labels.getChild(settings.getChild("name").stringValue()).stringValue();
            valueElem.addChild("variableInformation", settings);
            valueElem.addChild("label", new StringElem(name));
            valueElem.addChild("name", settings.getChild("name"));
            valueElem.addChild("title", settings.getChild("name"));
            if (settings.hasChild("default"))
                valueElem.addChild("default", settings.getChild("default"));
            // A subclass that already set "current" keeps it. For example, a Boolean with default
            // 1 ends with current 0 and default 1.
            if (!valueElem.hasChild("current") && settings.hasChild("default"))
                valueElem.addChild("current", settings.getChild("default"));

        }

        public Element getElement() {
            return valueElem;
        }
    }

    /**
     * Presents the setting as two fixed choices, 0 shown as False and 1 shown as True.
     */
    private class BooleanCommand extends CommandSettings {

        private static final long serialVersionUID = -2513872138484750288L;

        public BooleanCommand(MapElem settings, MapElem labels) {

            settings.addChild("commandType", new StringElem("Setting"));
            settings.addChild("size", new StringElem("Dword"));
            settings.addChild("variableFlags.isBoolean", new StringElem("Yes"));

            valueElem.addChild("0.text", new StringElem("False"));
            valueElem.addChild("0.value", new IntegerElem(0));
            valueElem.addChild("1.text", new StringElem("True"));
            valueElem.addChild("1.value", new IntegerElem(1));
            valueElem.addChild("current", new IntegerElem(0));// Set the default (0)

            addMoreInfo(settings, labels);
        }
    }

    private class CustomSettingsCommand extends CommandSettings {

        private static final long serialVersionUID = -6436121705839582473L;

        public CustomSettingsCommand(MapElem settings, MapElem labels) {

            settings.addChild("commandType", new StringElem("CustomSettings"));
            settings.addChild("variableFlags.isBoolean", new StringElem("No"));
            settings.addChild("rangeFlags.currentValueIsRange", new StringElem("Yes"));
            settings.addChild("rangeFlags.currentValueIsRange", new StringElem("Yes"));

            // Put localized name in the label fields
            {
                // Replaces each option's text with the label found under that text. If the lookup
                // or the replacement throws, that option keeps its original text and the loop goes
                // on.
                Element options = settings.getChild("options");
                Enumeration sequence = options.getChildNames();
                while (sequence.hasMoreElements()) {
                    try {
                        String option = sequence.nextElement().toString();
                        options.setChild(option, labels.getChild(options.getChild(option).stringValue()));
                    } catch (Exception ex) {
                        // No localization available for the given label
                    }
                }
            }

            // Moving the options out of settings keeps them from also appearing under
            // variableInformation, and they become the choice list itself.
            valueElem = (MapElem) settings.removeChild("options");
            valueElem.addChild("default", new IntegerElem(0));// Setting the default as 0
            // addMoreInfo copies any "default" from settings, which replaces the 0 just set.
            addMoreInfo(settings, labels);

        }

    }

    private class RangeComboCommand extends CommandSettings {

        private static final long serialVersionUID = -8967091205237885013L;

        public RangeComboCommand(MapElem settings, MapElem labels) {

            // "range" is a map with "min"/"max" or a single number. For example {min: 1, max: 10}
            // gives choices 1 to 10 in steps of 1, while 5 gives start and end both 5.
            if (settings.hasChild("range")) {
                // the range is either a single value or a map with "max" / "min" keys
                IntegerElem maxValue = (settings.hasChild("range"))
                    ? ((settings.getChild("range") instanceof MapElem && settings.getChild("range").hasChild("max"))
                        ? new IntegerElem(settings.getChild("range").getChild("max").intValue())
                        : new IntegerElem(settings.getChild("range").intValue())) : new IntegerElem(Integer.MAX_VALUE);
                IntegerElem minValue = (settings.hasChild("range"))
                    ? ((settings.getChild("range") instanceof MapElem && settings.getChild("range").hasChild("min"))
                        ? new IntegerElem(settings.getChild("range").getChild("min").intValue())
                        : new IntegerElem(settings.getChild("range").intValue())) : new IntegerElem(Integer.MIN_VALUE);

                settings.addChild("commandType", new StringElem("RangeCombo"));
                settings.addChild("variableFlags.isBoolean", new StringElem("No"));
                settings.addChild("size", new StringElem("Byte"));
                valueElem.addChild("start", minValue);
                valueElem.addChild("end", maxValue);
                valueElem.addChild("increment", new IntegerElem(1));

            } else {
                // Without a range, the integer is edited as free text limited to digits and
                // whitespace.
                valueElem.addChild("supportedCharacters", new StringElem("0123456789"));
                valueElem.addChild("syntacticRegex", new StringElem("[[0-9]\\s]*"));
                settings.addChild("syntacticRegex", new StringElem("[[0-9]\\s]*"));
                settings.addChild("supportedCharacters", new StringElem("0123456789"));
                settings.addChild("commandType", new StringElem("String"));
                // The 63 fallback applies only when no maxLength exists. A "length" key still
                // overrides it later in addMoreInfo.
                if (!settings.hasChild("maxLength")) {
                    settings.addChild("maxLength", new IntegerElem(63));
                }

            }
            addMoreInfo(settings, labels);

        }

    }

    private class StringCommand extends CommandSettings {

        public StringCommand(MapElem settings, MapElem labels) {

            // The subtype is compared ignoring case. Password only sets a flag, while DigitsOnly
            // adds the same digit regex and character set used for range-less integers.
            if (settings.hasChild("subtype") && "Password".equalsIgnoreCase(settings.getChild("subtype").stringValue())) {
                settings.addChild("variableFlags.isPasswordType", new StringElem("Yes"));
            } else {
                if (settings.hasChild("subtype") && "DigitsOnly".equalsIgnoreCase(settings.getChild("subtype").stringValue())) {
                    valueElem.addChild("syntacticRegex", new StringElem("[[0-9]\\s]*"));
                    valueElem.addChild("supportedCharacters", new StringElem("0123456789"));
                    settings.addChild("syntacticRegex", new StringElem("[[0-9]\\s]*"));
                    settings.addChild("supportedCharacters", new StringElem("0123456789"));
                }
            }
            settings.addChild("commandType", new StringElem("String"));
            if (!settings.hasChild("maxLength")) {
                settings.addChild("maxLength", new IntegerElem(63));
            }
            addMoreInfo(settings, labels);
        }

        private static final long serialVersionUID = 8995599405092508156L;

    }

    private class BinaryStringCommand extends CommandSettings {

        private static final long serialVersionUID = 7364517578989003940L;

        public BinaryStringCommand(MapElem settings, MapElem labels) {
            settings.addChild("commandType", new StringElem("SpecialEmbeddedString"));

            // Set unconditionally, so unlike addMoreInfo's default, a readOnly value in the
            // definition is overwritten with "No".
            settings.addChild("variableFlags.readOnly", new StringElem("No"));
            addMoreInfo(settings, labels);
        }

    }

}
