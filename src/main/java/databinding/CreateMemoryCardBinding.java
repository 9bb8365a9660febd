package databinding;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.material.button.MaterialButton;

/**
 * Views of activity_create_memory_card.
 */
public final class CreateMemoryCardBinding {
    public final LinearLayout root;
    public final MaterialButton create;
    public final RadioButton mcFile16MB;
    public final RadioButton mcFile32MB;
    public final RadioButton mcFile64MB;
    public final RadioButton mcFile8MB;
    public final RadioButton mcFolder;
    public final EditText name;

    public CreateMemoryCardBinding(LinearLayout root, MaterialButton create, RadioButton mcFile16MB, RadioButton mcFile32MB,
                                   RadioButton mcFile64MB, RadioButton mcFile8MB, RadioButton mcFolder, EditText name) {
        this.root = root;
        this.create = create;
        this.mcFile16MB = mcFile16MB;
        this.mcFile32MB = mcFile32MB;
        this.mcFile64MB = mcFile64MB;
        this.mcFile8MB = mcFile8MB;
        this.mcFolder = mcFolder;
        this.name = name;
    }
}
