package com.valsara.healthcard.activity.param;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norrifen.smartalert.AlertLevel;
import com.norrifen.smartalert.SmartAlertDialog;
import com.valsara.healthcard.R;
import com.valsara.healthcard.activity.dialogs.ConfirmDialog;

import app.cache.store.ParamStoreKt;
import app.model.bean.ParamItem;

import kotlin.Unit;

import java.util.Objects;

/**
 * Dialog that adds a ParamItem to a topic (showForTopic) or edits or deletes one (showBean): its
 * name, its type (measure or event) and one of six decorations. Each instance can build its dialog
 * only once.
 */
public final class ParamDialog {
    /** Type of a parameter drawn as a line; its decoration is the line colour. */
    private static final int TYPE_MEASURE = 0;
    /** Type of a parameter drawn as icons; its decoration is the icon. */
    private static final int TYPE_EVENT = 1;

    private final AppCompatActivity context;
    private SmartAlertDialog dialog;
    private ParamItem bean;
    private long topicId = -1L;
    private TextView name;
    private RadioButtonGroup typeGroup;
    private RadioButtonGroup decorationGroup;

    public ParamDialog(AppCompatActivity context) {
        this.context = context;
    }

    @SuppressLint("InflateParams")
    private void buildDialog() {
        if (dialog != null) {
            throw new IllegalArgumentException("Dialog exists");
        }

        View view = LayoutInflater.from(context).inflate(R.layout.param_dialog, null, false);
        name = view.findViewById(R.id.name);
        // The button order gives the stored values: type 0 is a measure, 1 an event, and the
        // decorations follow ParamItem's colour and icon tables.
        typeGroup = new RadioButtonGroup(new RadioButton[]{
                view.findViewById(R.id.typeMeasure),
                view.findViewById(R.id.typeEvent)
        });
        decorationGroup = new RadioButtonGroup(new RadioButton[]{
                view.findViewById(R.id.deco1),
                view.findViewById(R.id.deco2),
                view.findViewById(R.id.deco3),
                view.findViewById(R.id.deco4),
                view.findViewById(R.id.deco5),
                view.findViewById(R.id.deco6)
        });

        SmartAlertDialog dialog = new SmartAlertDialog(context, AlertLevel.Normal, false, false, true);
        dialog.setTitleRes(R.string.Parameter);
        dialog.setCustomView(view);
        // A false result keeps the dialog open after a refused input.
        dialog.setPositiveButtonRes(R.string.OK, it -> bean == null ? createParam() : updateParam());
        dialog.setNegativeButtonRes(R.string.Cancel, null);
        // Only existing parameters can be deleted.
        if (bean != null) {
            dialog.setNeutralButtonRes(R.string.Delete, it -> {
                confirmDelete();
                return true;
            });
        }
        this.dialog = dialog;
        dialog.show();
    }

    private boolean validateInput() {
        if (TextUtils.isEmpty(name.getText())) {
            Toast.makeText(context, context.getString(R.string.GiveName), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean createParam() {
        if (!validateInput()) {
            return false;
        }
        // A new parameter is drawn until its checkbox says otherwise.
        ParamItem item = new ParamItem(-1L, topicId, name.getText().toString(),
                typeGroup.getCheckedIndex(), decorationGroup.getCheckedIndex(), true, "");
        ParamStoreKt.paramStore(context).save(item);
        return true;
    }

    private boolean updateParam() {
        if (!validateInput()) {
            return false;
        }
        ParamItem bean = Objects.requireNonNull(this.bean, "No bean");
        bean.setName(name.getText().toString());
        bean.setType(typeGroup.getCheckedIndex());
        bean.setIndex(decorationGroup.getCheckedIndex());
        ParamStoreKt.paramStore(context).update(bean);
        return true;
    }

    private void confirmDelete() {
        ParamItem bean = Objects.requireNonNull(this.bean, "No bean");
        // Deleting a parameter also deletes its values.
        new ConfirmDialog(context).showConfirm(R.string.DeleteParamTitle, R.string.DeleteParamHint, () -> {
            ParamStoreKt.paramStore(context).deleteById(bean.getId());
            return Unit.INSTANCE;
        });
    }

    /**
     * Opens the dialog for a new parameter of the given topic: empty name, a measure, the first
     * decoration.
     */
    public final void showForTopic(long topicId) {
        if (topicId < 0) {
            throw new IllegalArgumentException("Illegal topic ID");
        }
        this.topicId = topicId;
        buildDialog();
        name.setText("");
        typeGroup.selectIndex(TYPE_MEASURE);
        decorationGroup.selectIndex(0);
    }

    /**
     * Opens the dialog on an existing parameter, with its values filled in and a Delete button.
     */
    public final void showBean(ParamItem item) {
        bean = item;
        buildDialog();
        name.setText(item.getName());
        typeGroup.selectIndex(item.getType() == TYPE_EVENT ? TYPE_EVENT : TYPE_MEASURE);
        // Decorations outside the six offered fall back to the first.
        int index = item.getIndex();
        decorationGroup.selectIndex(index >= 0 && index < 6 ? index : 0);
    }
}
