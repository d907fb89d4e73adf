/*
 * Holds the interactive-form state of the open document in the single constant INSTANCE, shared by
 * the static helpers and the instance methods. activate clears everything, reads the AcroForm
 * dictionary, maps font keys, builds the field tree and an id map, runs the document script,
 * formats fields, collects the calculation order and parses any XFA datasets into a DOM. Fields
 * call back through notifyDataChanged, which recalculates in order and reformats, and through
 * updateXfaByName, which copies values into the DOM. update writes modified fields, widget
 * appearances and the serialized XFA data back through the model Document. Lookups such as
 * findFieldById need activate or invalidate to have run first.
 */
package com.seldetor.form;

import android.text.TextUtils;
import android.util.Log;

import com.seldetor.core.object.CAMArrayObject;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;
import com.seldetor.core.object.CAMStreamObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public enum Form {
    INSTANCE;

    /**
     * The AcroForm dictionary; null until activate finds one, and exist() tests exactly this.
     */
    private CAMDictionaryObject dict;
    /**
     * Every field in the tree, parents and kids alike, keyed by id; filled by map.
     */
    private Map<String, Field> mapping;
    /**
     * Resource font key to BaseFont name, filled from DR/Font.
     */
    private Map<String, String> fontMapping;
    private List<Field> roots;

    /**
     * Fields in CO order; notifyDataChanged calculates them in this sequence.
     */
    private List<Field> orders;

    /**
     * Reference of the datasets stream, whose number and generation update needs to write the XFA
     * data back.
     */
    private CAMIndirectObject xfaRef;
    private Document xfaDocument;
    private CAMDictionaryObject xfaDict;

    /**
     * Cleared before each calculation in notifyDataChanged and set by setValue. When it is set
     * during a calculation, the event's result is not written over that value.
     */
    private boolean fieldValueAlreadySet;

    /**
     * Picks the class from the FT name: Btn, Tx and Ch give button, text and choice fields, while
     * Sig and any other name give a plain Field. Without FT, a kid takes its parent's kind and a
     * root becomes a plain Field. Every branch creates an object, so null is never returned.
     */
    public static Field createField(CAMDictionaryObject dict, Field parent) {
        Field field;

        Object objFT = dict.get("FT");
        if (objFT != null && objFT instanceof CAMNameObject) {
            String ft = ((CAMNameObject)objFT).getName();
            if (ft.equals("Btn")) {
                field = new FieldButton(dict, parent);
            } else if (ft.equals("Tx")) {
                field = new FieldText(dict, parent);
            } else if (ft.equals("Ch")) {
                field = new FieldChoice(dict, parent);
            } else if (ft.equals("Sig")) {
                field = new Field(dict, parent);
            } else {
                field = new Field(dict, parent);
            }
        } else {
            if (parent == null) {
                field = new Field(dict, parent);
            } else if (parent instanceof FieldButton) {
                field = new FieldButton(dict, parent);
            } else if (parent instanceof FieldText) {
                field = new FieldText(dict, parent);
            } else if (parent instanceof FieldChoice) {
                field = new FieldChoice(dict, parent);
            } else {
                field = new Field(dict, parent);
            }
        }

        return field;
    }

    /**
     * Without a dot, the name is matched against partialName in the list first and then in each
     * subtree, depth-first. With a dot, the first segment is found the same way and the rest is
     * resolved among that field's kids. For "a.b.c", a may be found at any depth, then "b.c" is
     * looked up under a. A null or empty list or a null name gives null.
     */
    public static Field findFieldByName(List<Field> list, String name) {
        Field target = null;

        if (list != null && !list.isEmpty() && name != null) {
            int pos;
            String key;
            if ((pos = name.indexOf(".")) < 0) {
                for (Field field : list) {
                    if (name.equals(field.partialName)) {
                        target = field;
                        break;
                    }
                }

                if (target == null) {
                    for (Field field : list) {
                        if (!field.kids.isEmpty()) {
                            if ((target = findFieldByName(field.kids, name)) != null) {
                                break;
                            }
                        }
                    }
                }
            } else if ((key = name.substring(0, pos)) != null) {
                if ((target = findFieldByName(list, key)) != null) {
                    target = findFieldByName(target.kids, name.substring(pos + 1));
                }
            }
        }

        return target;
    }

    public static Field findFieldByName(String name) {
        return findFieldByName(INSTANCE.roots, name);
    }

    public static Field findFieldById(String id) {
        return INSTANCE.mapping.get(id);
    }

    /**
     * null marks an unknown id, while a known field without a default gives an empty list;
     * getValue below follows the same rule.
     */
    public static List<String> getDefaultValue(String fieldId) {
        Field field = findFieldById(fieldId);
        return field == null ? null : field.getDefaultValue();
    }

    public static List<String> getValue(String fieldId) {
        Field field = findFieldById(fieldId);
        return field == null ? null : field.getValue();
    }

    /**
     * Skips the read-only and equality checks of setValue and does not notify other fields. It
     * records that the running calculation set a value, then reformats text fields always and
     * choice fields only when edit() is true.
     */
    public static void setValue(String fieldId, String value) {
        Field field = findFieldById(fieldId);
        if (field != null) {
            field.directlySetValue(value);
            INSTANCE.fieldValueAlreadySet = true;

            if (field instanceof FieldText) {
                ((FieldText)field).forceFormat();
            } else if (field instanceof FieldChoice) {
                if (((FieldChoice)field).edit()) {
                    ((FieldChoice)field).forceFormat();
                }
            }
        }
    }

    /**
     * A field with kids yields its kids' ids in order, a leaf yields its own id, and an unknown id
     * yields an empty array.
     */
    public static String[] getFieldArrayById(String fieldId) {
        Field field = findFieldById(fieldId);
        String[] fieldIdArray;
        if (field == null) {
            fieldIdArray = new String[0];
        } else if ((field.kids != null && !field.kids.isEmpty())) {
            fieldIdArray = new String[field.kids.size()];
            for (int i = 0; i < field.kids.size(); i ++) {
                fieldIdArray[i] = field.kids.get(i).id;
            }
        } else {
            fieldIdArray = new String[] { field.id };
        }

        return fieldIdArray;
    }

    /**
     * Splits at the first '[' and the last ']', so "Total[2]" gives {"Total", "2"}; a name lacking
     * either bracket comes back whole as a one-element array.
     */
    public static String[] extractTagFromFieldName(String fieldName) {
        int openIndex = fieldName.indexOf('[');
        String[] keys;

        if (openIndex < 0) {
            keys = new String[] { fieldName };
        } else {
            int closeIndex = fieldName.lastIndexOf(']');
            if (closeIndex < 0) {
                keys = new String[] { fieldName };
            } else {
                String name = fieldName.substring(0, openIndex);
                String tag = fieldName.substring(openIndex + 1, closeIndex);

                keys = new String[] { name, tag };
            }
        }

        return keys;
    }

    /**
     * The source field is only logged. The whole order list is recalculated, each field inside its
     * own event, and the event value is stored when rc is true and no setValue happened during
     * that calculation. Afterwards every text field and every editable choice field is
     * reformatted.
     */
    public static void notifyDataChanged(Field sourceField) {
        Log.d("Form", "NotifyDataChanged from " + sourceField.getClass().getSimpleName() + " -> " + sourceField.id);

        for (Field field : INSTANCE.orders) {
            Event.begin(field);
            INSTANCE.fieldValueAlreadySet = false;
            field.calculate();
            if (Event.rc() && !INSTANCE.fieldValueAlreadySet) {
                field.directlySetValue(Event.getValue());
            }
            Event.commit();
        }

        Field field;
        for (Map.Entry<String, Field> entry : INSTANCE.mapping.entrySet()) {
            field = entry.getValue();
            if (field instanceof FieldText) {
                ((FieldText)field).forceFormat();
            } else if (field instanceof FieldChoice) {
                if (((FieldChoice)field).edit()) {
                    ((FieldChoice)field).forceFormat();
                }
            }
        }
    }

    /**
     * Does nothing without an open model Document. Otherwise all state is cleared first, so a
     * repeated call rebuilds from scratch. The JS bridge is activated before init runs the
     * document script, and the fields exist before initXfa runs.
     */
    public void activate() {
        if (com.seldetor.model.Document.getInstance() != null) {
            invalidate();

            long startAt = System.nanoTime();
            dict = com.seldetor.model.Document.getInstance().getAcroFormDict();
            if (dict != null) {
                JsBridge.INSTANCE.activate();

                // generate font mapping
                generateFontMapping();

                init();
                initXfa();
            }
            long endAt = System.nanoTime();

            DecimalFormat decimalFormat = new DecimalFormat("0.00##");
            Log.d("Form", "Initialization tooks " +
                    decimalFormat.format((endAt - startAt) / 1E09F) + " seconds for " + INSTANCE.getMapping().size() +" fields!");
        }
    }

    /**
     * Empties the collections in place rather than replacing them, so a map returned earlier by
     * getMapping is cleared too. Dropping the dictionary and XFA state makes exist() and hasXfa()
     * false.
     */
    public void invalidate() {
        if (mapping == null) {
            mapping = new HashMap<>();
        } else {
            mapping.clear();
        }

        if (fontMapping == null) {
            fontMapping = new HashMap<>();
        } else {
            fontMapping.clear();
        }

        if (roots == null) {
            roots = new ArrayList<>();
        } else {
            roots.clear();
        }

        if (orders == null) {
            orders = new ArrayList<>();
        } else {
            orders.clear();
        }

        xfaDocument = null;
        xfaRef = null;
        xfaDict = null;
        dict = null;
    }

    public boolean exist() {
        return dict != null;
    }

    public boolean hasFields() {
        return exist() && !roots.isEmpty();
    }

    /**
     * Counts every mapped field including parents, so one root with one kid gives two, not one.
     */
    public boolean hasSingleField() {
        return mapping.size() == 1;
    }

    public Map<String, Field> getMapping() {
        return mapping;
    }

    /**
     * Returns the first match across roots in list order, or null when nothing matches or roots
     * was never created.
     */
    public Widget findWidgetByIndirect(CAMIndirectObject target) {
        Widget widget = null;

        if (roots != null) {
            for (Field field : roots) {
                if ((widget = field.findWidgetByIndirect(target)) != null) {
                    break;
                }
            }
        }

        return widget;
    }

    /**
     * Needs roots to exist, so invalidate or activate must have run; returns the first field any
     * root reports, or null.
     */
    public Field findFieldByIndirect(CAMIndirectObject target) {
        Field field = null;

        for (Field parent : roots) {
            if ((field = parent.findFieldByIndirect(target)) != null) {
                break;
            }
        }

        return field;
    }

    /**
     * False when no AcroForm dictionary is loaded; otherwise true as soon as any mapped field has
     * modified set.
     */
    public boolean isModified() {
        if (exist()) {
            for (Map.Entry<String, Field> entry : mapping.entrySet()) {
                if (entry.getValue().modified) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasXfa() {
        return xfaDocument != null;
    }

    /**
     * Elements are matched by the name part. A numeric tag within range updates that single
     * occurrence; no tag, a non-numeric tag or an out-of-range index updates every element of that
     * name. With three Total elements, "Total[1]" changes only the second and "Total[5]" changes
     * all three. Without a parsed XFA document nothing happens.
     */
    public void updateXfaByName(String partialName, String data) {
        if (xfaDocument != null) {
            String[] keys = extractTagFromFieldName(partialName);
            NodeList nodeList = xfaDocument.getElementsByTagName(keys[0]);

            int pos = -1;
            if (keys.length > 1) {
                try {
                    pos = Integer.parseInt(keys[1]);
                } catch (NumberFormatException e) {
                }
            }

            if (pos > -1 && pos < nodeList.getLength()) {
                nodeList.item(pos).setTextContent(data);
            } else {
                for (int i = 0; i < nodeList.getLength(); i ++) {
                    nodeList.item(i).setTextContent(data);
                }
            }
        }
    }

    /**
     * For each modified field, its dictionary goes to the model Document and each widget's
     * appearance is rebuilt. The appearance is written only when updateApEntry left a non-null
     * output path. The XFA data is written once, after all fields.
     */
    public void update() {
        for (Map.Entry<String, Field> entry : mapping.entrySet()) {
            Field field = entry.getValue();
            if (field.modified) {
                Log.d("Form", "Updating field " + field.dict.getNum() + " - " + field.dict.getGen());
                com.seldetor.model.Document.getInstance().updateChangeToAcroForm(field.dict);

                List<Widget> widgets = field.widgets;
                for (Widget widget : widgets) {
                    widget.updateApEntry();
                    if (widget.apOutputPath != null) {
                        com.seldetor.model.Document.getInstance().updateWidgetAp(widget.dict.getNum(), widget.dict.getGen(), widget.apOutputPath);
                    }
                }
            }
        }

        updateXfa();
    }

    /**
     * Serializes the DOM as XML with its declaration; if the transformer cannot be created or
     * fails, no XFA data is written. Filter and Type are removed from the stream dictionary before
     * it is passed along with the text.
     */
    private void updateXfa() {
        if (xfaDocument != null) {
            Transformer transformer;
            try {
                transformer = TransformerFactory.newInstance().newTransformer();
            } catch (TransformerConfigurationException e) {
                return;
            }

            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            StringWriter sw = new StringWriter();
            try {
                transformer.transform(new DOMSource(xfaDocument), new StreamResult(sw));
            } catch (TransformerException e) {
                return;
            }
            String data = sw.toString();

            xfaDict.remove("Filter");
            xfaDict.remove("Type");
            com.seldetor.model.Document.getInstance().updateChangeToXfa(data, xfaDict, xfaRef.getNum(), xfaRef.getGen());
        }
    }

    /**
     * Only dictionary entries with a BaseFont are mapped, the name taken via getName for name
     * objects or via toString otherwise; anything else is skipped.
     */
    private void generateFontMapping() {
        Object objDR = dict.get("DR");
        if (objDR != null && objDR instanceof CAMDictionaryObject) {
            Object objFonts = ((CAMDictionaryObject)objDR).get("Font");
            if (objFonts != null && objFonts instanceof CAMDictionaryObject) {
                for (Map.Entry<String, Object> entry : ((CAMDictionaryObject)objFonts).entrySet()) {
                    String fontKey = entry.getKey();
                    Object objFont = entry.getValue();

                    if (objFont instanceof CAMDictionaryObject) {
                        Object objFontName = ((CAMDictionaryObject)objFont).get("BaseFont");
                        if (objFontName != null) {
                            String fontName;
                            if (objFontName instanceof CAMNameObject) {
                                fontName = ((CAMNameObject)objFontName).getName();
                            } else {
                                fontName = objFontName.toString();
                            }

                            fontMapping.put(fontKey, fontName);
                        }
                    }
                }

                Log.d("Font", fontMapping.toString());
            }
        }
    }

    /**
     * Indirect entries of Fields are resolved first and non-dictionaries are skipped. The
     * document-level script runs after the tree is mapped and before forceFormat runs any field's
     * format script. Here choice fields are formatted regardless of edit().
     */
    private void init() {
        Object objFields = dict.get("Fields");
        if (objFields != null && objFields instanceof CAMArrayObject) {
            CAMArrayObject fields = (CAMArrayObject)objFields;

            for (Object tmp : fields) {
                if (tmp instanceof CAMIndirectObject) {
                    tmp = ((CAMIndirectObject)tmp).getObjectData();
                }

                if (tmp instanceof CAMDictionaryObject) {
                    Field field = createField((CAMDictionaryObject)tmp, null);
                    if (field != null) {
                        roots.add(field);
                    }
                }
            }

            // generate mapping
            map(roots);

            // run the document-level script
            JsBridge.INSTANCE.run(com.seldetor.model.Document.getInstance().getDocumentScript());

            // sync values
            Field field;
            for (Map.Entry<String, Field> entry : mapping.entrySet()) {
                field = entry.getValue();

                if (field instanceof FieldText) {
                    ((FieldText)field).forceFormat();
                } else if (field instanceof FieldChoice) {
                    ((FieldChoice)field).forceFormat();
                }
            }

            // Check for calculation orders
            Object objCO = dict.get("CO");
            // CO entries may be references or dictionaries carrying their own reference. Entries
            // matching no field are dropped, so orders keeps only known fields, in CO order.
            if (objCO != null && objCO instanceof CAMArrayObject) {
                CAMArrayObject array = (CAMArrayObject)objCO;

                for (Object tmp : array) {
                    if (tmp instanceof CAMIndirectObject) {
                        field = findFieldByIndirect((CAMIndirectObject)tmp);
                        if (field != null) {
                            orders.add(field);
                        }
                    } else if (tmp instanceof CAMDictionaryObject) {
                        CAMIndirectObject indirect = ((CAMDictionaryObject)tmp).getIndirectObject();
                        if (tmp != null) {
                            field = findFieldByIndirect(indirect);
                            if (field != null) {
                                orders.add(field);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without an XFA entry. It uses XFADatasets and XFADatasetsRef from the AcroForm
     * dictionary when present; otherwise it finds the datasets packet in an XFA array and stores
     * it under those keys. The stream dictionary is then resolved from the reference if still
     * unknown. Any failure to parse leaves xfaDocument null, so hasXfa() is false.
     */
    private void initXfa() {
        Object objXfa = dict.get("XFA");
        if (objXfa != null) {
            Object objDatasets = dict.get("XFADatasets");
            Object objDatasetRef = dict.get("XFADatasetsRef");

            if (objDatasetRef != null && objDatasetRef instanceof CAMIndirectObject) {
                xfaRef = (CAMIndirectObject)objDatasetRef;
            }

            // if no datasets found, then load it from XFA
            if (objDatasets == null) {
                // the datasets can only be looked up in an XFA array
                if (!(objXfa instanceof CAMArrayObject)) {
                    return;
                }

                CAMArrayObject array = (CAMArrayObject)objXfa;
                // Steps by two because even indexes hold packet names and the next index holds
                // their content. For ["template", t, "datasets", d], indexes 0 and 2 are checked
                // and d is taken.
                for (int i = 0; i < array.size(); i += 2) {
                    if ("datasets".equals(array.get(i).toString())) {
                        Object tmp = array.get(i + 1);
                        if (tmp instanceof CAMIndirectObject) {
                            xfaRef = (CAMIndirectObject)tmp;
                            byte[] data = com.seldetor.model.Document.getInstance().fetchStreamData(xfaRef.getNum(), xfaRef.getGen());
                            // The fetched bytes are decoded with the platform default charset.
                            objDatasets = new String(data);
                            break;
                        } else if (tmp instanceof CAMStreamObject) {
                            xfaRef = ((CAMStreamObject)tmp).getIndirectObject();
                            xfaDict = ((CAMStreamObject)tmp).getDict();
                            objDatasets = ((CAMStreamObject)tmp).getDataAsString();
                            break;
                        }
                    }
                }

                if (objDatasets != null) {
                    // put datasets data into acroform dict
                    dict.put("XFADatasets", objDatasets);
                    if (xfaRef != null) {
                        dict.put("XFADatasetsRef", xfaRef);
                    }
                }
            }

            if (xfaDict == null && xfaRef != null) {
                Object objStream = xfaRef.getObjectData();
                if (objStream instanceof CAMStreamObject) {
                    xfaDict = ((CAMStreamObject)objStream).getDict();
                }
            }

            String data = null;

            // it would be string if the datasets read from AcroForm
            // otherwise it would be stream object
            if (objDatasets != null) {
                if (objDatasets instanceof String) {
                    data = (String)objDatasets;
                } else if (objDatasets instanceof CAMStreamObject) {
                    data = ((CAMStreamObject)objDatasets).getDataAsString();
                }
            }

            // Null or empty data leaves xfaDocument null.
            if (!TextUtils.isEmpty(data)) {
                DocumentBuilder builder;
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // the datasets come from the document, so external entities are not resolved
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // not every parser supports these features
                    }
                    builder = factory.newDocumentBuilder();
                    if (builder == null) {
                        return;
                    }
                } catch (ParserConfigurationException e) {
                    return;
                }

                // parse document
                InputSource inputSource = new InputSource();
                inputSource.setCharacterStream(new StringReader(data));

                try {
                    xfaDocument = builder.parse(inputSource);
                    Log.d("XFA", "Parse done -> " + data);
                } catch (SAXException | IOException e) {
                    xfaDocument = null;
                }
            }
        }
    }

    /**
     * Depth-first: each field is put under its id before its kids, and its widgets are set up
     * after its kids; a repeated id replaces the earlier field in mapping.
     */
    private void map(List<Field> kids) {
        for (Field kid : kids) {
            mapping.put(kid.id, kid);

            if (!kid.kids.isEmpty()) {
                map(kid.kids);
            }

            for (Widget widget : kid.widgets) {
                widget.setup();
            }
        }
    }
}
