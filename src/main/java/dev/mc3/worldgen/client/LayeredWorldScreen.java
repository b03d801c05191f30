/*
 * Provides a client screen for editing the overworld layer stack, then a nested form for changing
 * one layer's Y range. Edits go to a private copy of the layers, held as immutable EditableLayer
 * records that are replaced on each change. The footer buttons act on the layer selected in
 * DetailsList, and each action rebuilds the list rows and refreshes button states through
 * updateButtonValidity. Done runs commit, which checks every range and installs a
 * LayeredChunkGenerator built from the list in order. Cancel leaves the parent world settings
 * untouched.
 */
package dev.mc3.worldgen.client;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.dimension.LevelStem;

import org.jspecify.annotations.Nullable;

/**
 * Editor for the layer stack of the layered overworld generator.
 */
public class LayeredWorldScreen extends Screen {
    private static final Component TITLE = Component.literal("MC³ Layer Stack");
    private static final Component TYPE_TITLE = Component.literal("Generator Type");
    private static final Component RANGE_TITLE = Component.literal("Y Range");
    private static final int SCREEN_PADDING = 16;
    private static final int MAX_ROW_WIDTH = 640;
    /**
     * Screens narrower than this many pixels get the three-row footer and taller rows, which fit
     * the wider stacked text layout.
     */
    private static final int COMPACT_LAYOUT_WIDTH = 480;
    private static final int WIDE_FOOTER_HEIGHT = 72;
    private static final int COMPACT_FOOTER_HEIGHT = 96;
    private static final int WIDE_ROW_HEIGHT = 24;
    private static final int COMPACT_ROW_HEIGHT = 36;
    private static final int BUTTON_GAP = 8;
    private static final int TEXT_PADDING = 4;
    private static final int TEXT_COLUMN_GAP = 12;
    /**
     * Text areas narrower than this put the type and details on two lines instead of two
     * side-by-side columns.
     */
    private static final int STACKED_TEXT_THRESHOLD = 420;
    private static final String ELLIPSIS = "…";

    /**
     * The header is 33 pixels tall; init resets the footer height for the compact or wide layout.
     */
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 33, WIDE_FOOTER_HEIGHT);
    private final CreateWorldScreen parent;
    /**
     * Both Done and Cancel return here, not to the parent CreateWorldScreen.
     */
    private final Screen returnScreen;
    /**
     * Index 0 is the lowest layer and the last element is the top. addLayer stacks above
     * getLast(), and the list shows layers in reverse, so the list must never be empty.
     */
    private final List<EditableLayer> layers;
    /**
     * Inclusive block Y bounds of the selected overworld, used by commit, range validation,
     * addLayer and the add button rule.
     */
    private final int dimensionMinY;
    private final int dimensionMaxY;

    private @Nullable DetailsList list;
    private @Nullable Button removeButton;
    private @Nullable Button moveUpButton;
    private @Nullable Button moveDownButton;
    private @Nullable Button typeButton;
    private @Nullable Button rangeButton;
    private @Nullable Button addButton;
    /**
     * Screen width used by the last init, so repositionElements can tell when widths computed at
     * build time are stale.
     */
    private int layoutWidth;

    public LayeredWorldScreen(final CreateWorldScreen parent, final Screen returnScreen, final List<EditableLayer> layers) {
        super(TITLE);
        this.parent = parent;
        this.returnScreen = returnScreen;
        // Copied so that edits, removals and reorders stay local until commit; Cancel just drops
        // this list.
        this.layers = new ArrayList<>(layers);
        // Throws if the world settings have no overworld stem, because the bounds below cannot be
        // derived without one.
        var overworld = parent.getUiState().getSettings().selectedDimensions()
                .get(LevelStem.OVERWORLD)
                .orElseThrow(() -> new IllegalStateException("Selected dimensions have no overworld"));
        // A cubic overworld uses the fixed cube coordinate limits instead of its dimension type's
        // own minY and height.
        boolean cubic = Cubic.isCubic(overworld.type());
        this.dimensionMinY = cubic
                ? CubePos.MIN_BLOCK_COORDINATE
                : overworld.type().value().minY();
        // The top is inclusive: for minY -64 and height 384 this gives -64 + 384 - 1 = 319.
        this.dimensionMaxY = cubic
                ? CubePos.MAX_BLOCK_COORDINATE
                : dimensionMinY + overworld.type().value().height() - 1;
    }

    @Override
    protected void init() {
        // Button widths, footer height and row height all come from the current width, so a later
        // width change needs a full rebuild rather than a rearrange.
        LayoutMetrics metrics = layoutMetrics(this.width);
        this.layoutWidth = this.width;
        // Clears the widgets from an earlier init before the header, list and footer are added
        // again.
        this.layout.removeChildren();
        this.layout.setFooterHeight(metrics.footerHeight());
        this.layout.addTitleHeader(this.title, this.font);
        this.list = this.layout.addToContents(new DetailsList());

        var footer = this.layout.addToFooter(LinearLayout.vertical().spacing(4));
        footer.defaultCellSetting().alignVerticallyMiddle();

        // Acts only when a layer row is selected; the header row or no selection does nothing.
        var removeBtn = Button.builder(Component.literal("Remove Layer"), button -> {
            if (this.list != null) {
                DetailsList.Entry current = this.list.getSelected();
                if (current instanceof DetailsList.LayerEntry selected) {
                    deleteLayer(selected);
                }
            }
        })
        .width(metrics.editButtonWidth())
        .build();
        // Move Up swaps with the next index, which is the layer above and is drawn above in the
        // reversed list; Move Down swaps with the previous index.
        var moveUpBtn = Button.builder(Component.literal("Move Up"), button -> moveSelected(1))
                .width(metrics.editButtonWidth()).build();
        var moveDownBtn = Button.builder(Component.literal("Move Down"), button -> moveSelected(-1))
                .width(metrics.editButtonWidth()).build();
        var typeBtn = Button.builder(Component.literal("Type"), button -> cycleSelectedType())
                .width(metrics.editButtonWidth()).build();
        // In the compact footer these two buttons share a row at paired width. In the wide footer
        // they get the full button width.
        var rangeBtn = Button.builder(Component.literal("Edit Range"), button -> editSelectedRange())
                .width(metrics.compactFooter() ? metrics.editButtonWidth() : metrics.fullButtonWidth()).build();
        var addLayerBtn = Button.builder(Component.literal("Add Layer On Top"), button -> addLayer())
                .width(metrics.compactFooter() ? metrics.editButtonWidth() : metrics.fullButtonWidth()).build();
        // commit runs first and can throw on an out-of-range layer, in which case the screen is
        // not closed.
        var doneBtn = Button.builder(CommonComponents.GUI_DONE, button -> {
            commit();
            this.onClose();
        }).width(metrics.commitButtonWidth()).build();
        var cancelBtn = Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
                .width(metrics.commitButtonWidth()).build();
        this.removeButton = removeBtn;
        this.moveUpButton = moveUpBtn;
        this.moveDownButton = moveDownBtn;
        this.typeButton = typeBtn;
        this.rangeButton = rangeBtn;
        this.addButton = addLayerBtn;

        // Compact mode puts the six edit buttons in three pairs; wide mode puts four in one row
        // and two in the next. Done and Cancel always come last.
        if (metrics.compactFooter()) {
            var firstRow = footer.addChild(LinearLayout.horizontal().spacing(BUTTON_GAP));
            firstRow.addChild(removeBtn);
            firstRow.addChild(addLayerBtn);
            var secondRow = footer.addChild(LinearLayout.horizontal().spacing(BUTTON_GAP));
            secondRow.addChild(moveUpBtn);
            secondRow.addChild(moveDownBtn);
            var thirdRow = footer.addChild(LinearLayout.horizontal().spacing(BUTTON_GAP));
            thirdRow.addChild(typeBtn);
            thirdRow.addChild(rangeBtn);
        } else {
            var firstRow = footer.addChild(LinearLayout.horizontal().spacing(BUTTON_GAP));
            firstRow.addChild(removeBtn);
            firstRow.addChild(moveUpBtn);
            firstRow.addChild(moveDownBtn);
            firstRow.addChild(typeBtn);
            var secondRow = footer.addChild(LinearLayout.horizontal().spacing(BUTTON_GAP));
            secondRow.addChild(rangeBtn);
            secondRow.addChild(addLayerBtn);
        }
        var finalRow = footer.addChild(LinearLayout.horizontal().spacing(BUTTON_GAP));
        finalRow.addChild(doneBtn);
        finalRow.addChild(cancelBtn);
        // Sets the initial active flags and the Type label. On the first init no row is selected
        // yet, so every selection-based button starts disabled.
        updateButtonValidity();

        // Widgets are registered only after the footer is built, so the layout tree is complete
        // when it is visited.
        this.layout.visitWidgets(widget -> this.addRenderableWidget(widget));
        this.repositionElements();
    }

    @Override
    protected void repositionElements() {
        // Rebuilding reruns init with the new width, which picks the compact or wide footer and
        // new button and row sizes.
        if (this.layoutWidth != this.width) {
            this.rebuildWidgets();
            return;
        }
        if (this.list != null) {
            this.list.updateSize(this.width, this.layout);
        }
        this.layout.arrangeElements();
    }

    @Override
    public void onClose() {
        // Goes to returnScreen; committed changes have already been pushed into the parent's UI
        // state by then.
        this.minecraft.gui.setScreen(returnScreen);
    }

    private void commit() {
        // Snapshot used by the deferred dimensions update below, so later edits to layers cannot
        // change what it builds.
        List<EditableLayer> edited = List.copyOf(layers);
        for (EditableLayer layer : edited) {
            // Each layer must lie inside the dimension bounds. Gaps between layers are not checked
            // here.
            if (layer.minY() < dimensionMinY || layer.maxY() > dimensionMaxY) {
                throw new IllegalStateException("Layer " + layer.minY() + ".." + layer.maxY()
                        + " lies outside overworld range " + dimensionMinY + ".." + dimensionMaxY);
            }
        }
        // The layers are built inside the update callback because building needs the registry
        // lookup it supplies. Their order matches the editor list, bottom first.
        this.parent.getUiState().updateDimensions((registries, dimensions) -> {
            List<Layer> built = new ArrayList<>(edited.size());
            for (EditableLayer layer : edited) {
                built.add(layer.build(registries));
            }
            return dimensions.replaceOverworldGenerator(registries, new LayeredChunkGenerator(built));
        });
    }

    private void deleteLayer(DetailsList.LayerEntry selected) {
        // Row position in the list, with the header at row 0, taken before the rows are rebuilt.
        int selectedIndex = this.list != null ? this.list.children().indexOf(selected) : -1;
        // Removes by record equality, so the first equal layer in the list is the one removed.
        layers.remove(selected.layer);
        if (this.list != null) {
            this.list.resetRows();
            List<DetailsList.Entry> children = this.list.children();
            // Keeps a nearby row selected. With rows header, L2, L1, L0, deleting L0 at row 3
            // leaves three rows, so min(3, 2) selects row 2, which is L1.
            if (selectedIndex > 0 && !children.isEmpty()) {
                this.list.setSelected(children.get(Math.min(selectedIndex, children.size() - 1)));
            }
        }
        updateButtonValidity();
    }

    private void addLayer() {
        // Throws if layers is empty. The remove button keeps at least one layer, so this holds
        // during editing.
        EditableLayer top = layers.getLast();
        int minY = top.maxY() + 1;
        // The new layer spans up to 256 blocks above the current top and is cut at the dimension
        // top: on top of 63 it covers 64..319 when the maximum is 319.
        int maxY = Math.min(minY + 255, dimensionMaxY);
        layers.add(new EditableLayer(minY, maxY, LayerType.OVERWORLD, false));
        if (this.list != null) {
            this.list.resetRows();
            // Row 1 is the first row after the header, which in the reversed list is the layer
            // just added.
            this.list.setSelected(this.list.children().get(1));
        }
        updateButtonValidity();
    }

    /**
     * direction is +1 to move toward the top and -1 toward the bottom. Nothing happens at either
     * end of the list.
     */
    private void moveSelected(int direction) {
        if (this.list != null && this.list.getSelected() instanceof DetailsList.LayerEntry selected) {
            int index = layers.indexOf(selected.layer);
            int other = index + direction;
            if (other >= 0 && other < layers.size()) {
                EditableLayer layer = layers.get(index);
                EditableLayer neighbour = layers.get(other);
                // Only type, primary flag and source trade places; each slot keeps its Y range, so
                // the layer content moves while the ranges stay where they are.
                layers.set(index, new EditableLayer(
                        layer.minY(), layer.maxY(), neighbour.type(), neighbour.primary(), neighbour.source()));
                layers.set(other, new EditableLayer(
                        neighbour.minY(), neighbour.maxY(), layer.type(), layer.primary(), layer.source()));
                // resetRows restores the selection by row position; the loop below moves it to the
                // row that now holds the moved content.
                this.list.resetRows();
                EditableLayer moved = layers.get(other);
                for (DetailsList.Entry entry : this.list.children()) {
                    // Matched by reference, because an equal but different record could sit
                    // elsewhere in the list.
                    if (entry instanceof DetailsList.LayerEntry layerEntry && layerEntry.layer == moved) {
                        this.list.setSelected(layerEntry);
                        break;
                    }
                }
            }
        }
        updateButtonValidity();
    }

    private void cycleSelectedType() {
        if (this.list != null && this.list.getSelected() instanceof DetailsList.LayerEntry selected) {
            int index = layers.indexOf(selected.layer);
            EditableLayer layer = layers.get(index);
            // Steps through LayerType constants in declaration order and wraps from the last one
            // back to the first.
            LayerType next = LayerType.values()[(layer.type().ordinal() + 1) % LayerType.values().length];
            // The source is kept. build ignores it while the type differs from the source's own
            // type and reuses it again if cycling returns to that type.
            layers.set(index, new EditableLayer(layer.minY(), layer.maxY(), next, layer.primary(), layer.source()));
            this.list.resetRows();
            EditableLayer changed = layers.get(index);
            for (DetailsList.Entry entry : this.list.children()) {
                if (entry instanceof DetailsList.LayerEntry layerEntry && layerEntry.layer == changed) {
                    this.list.setSelected(layerEntry);
                    break;
                }
            }
        }
        updateButtonValidity();
    }

    private void editSelectedRange() {
        if (this.list == null || !(this.list.getSelected() instanceof DetailsList.LayerEntry selected)) {
            return;
        }
        int index = layers.indexOf(selected.layer);
        if (index >= 0) {
            // The range form is an inner screen that edits this screen's layers in place and comes
            // back to this screen.
            this.minecraft.gui.setScreen(new LayerRangeScreen(index, selected.layer));
        }
    }

    private void updateLayerRange(int index, int minY, int maxY) {
        // Keeps type, primary flag and source, so a preserved custom source still applies after
        // the move.
        EditableLayer previous = layers.get(index);
        EditableLayer updated = new EditableLayer(minY, maxY, previous.type(), previous.primary(), previous.source());
        layers.set(index, updated);
        if (this.list != null) {
            this.list.resetRows();
            for (DetailsList.Entry entry : this.list.children()) {
                if (entry instanceof DetailsList.LayerEntry layerEntry && layerEntry.layer == updated) {
                    this.list.setSelected(layerEntry);
                    break;
                }
            }
        }
        updateButtonValidity();
    }

    /**
     * Checks are made in order and only the first failure is reported. With neighbours ending at
     * 63 and starting at 128, valid bounds lie within 64..127. Gaps are allowed.
     */
    private RangeValidation validateRange(int index, String minimumText, String maximumText) {
        if (minimumText.isBlank() || maximumText.isBlank()) {
            return RangeValidation.invalid("Enter both minimum and maximum Y.");
        }

        int minY;
        int maxY;
        try {
            // Leading signs are accepted, and values outside the int range throw
            // NumberFormatException, which gives the whole-number message.
            minY = Integer.parseInt(minimumText);
            maxY = Integer.parseInt(maximumText);
        } catch (NumberFormatException failure) {
            return RangeValidation.invalid("Y bounds must be whole numbers.");
        }

        if (minY < dimensionMinY || maxY > dimensionMaxY) {
            return RangeValidation.invalid("Bounds must stay inside " + dimensionMinY + " .. " + dimensionMaxY + ".");
        }
        if (minY > maxY) {
            return RangeValidation.invalid("Minimum Y must not exceed maximum Y.");
        }
        // Bounds are strict, so a layer may not share its edge Y with the layer below or above it.
        if (index > 0 && minY <= layers.get(index - 1).maxY()) {
            return RangeValidation.invalid(
                    "Minimum Y must be above the layer ending at " + layers.get(index - 1).maxY() + ".");
        }
        if (index + 1 < layers.size() && maxY >= layers.get(index + 1).minY()) {
            return RangeValidation.invalid(
                    "Maximum Y must be below the layer starting at " + layers.get(index + 1).minY() + ".");
        }
        return RangeValidation.valid(minY, maxY);
    }

    private void updateButtonValidity() {
        // The header row counts as no selection, so every selection-based button is disabled while
        // it is selected.
        DetailsList.LayerEntry selected = this.list != null && this.list.getSelected()
                instanceof DetailsList.LayerEntry entry ? entry : null;
        if (this.removeButton != null) {
            // Removal needs at least two layers, which keeps layers non-empty for addLayer and the
            // add button rule.
            this.removeButton.active = selected != null && layers.size() > 1;
        }
        if (this.moveUpButton != null) {
            // Move Up is disabled for the top layer (the last index), and Move Down below for the
            // bottom layer at index 0.
            this.moveUpButton.active = selected != null && layers.indexOf(selected.layer) < layers.size() - 1;
        }
        if (this.moveDownButton != null) {
            this.moveDownButton.active = selected != null && layers.indexOf(selected.layer) > 0;
        }
        if (this.typeButton != null) {
            this.typeButton.active = selected != null;
            this.typeButton.setMessage(selected != null
                    ? Component.literal("Type: " + selected.layer.displayTypeName())
                    : Component.literal("Type"));
        }
        if (this.rangeButton != null) {
            this.rangeButton.active = selected != null;
        }
        if (this.addButton != null) {
            // Adding needs at least 16 free blocks above the top layer: with a top of 319, a top
            // ending at 303 still allows a 304..319 layer, but one ending at 304 does not.
            this.addButton.active = layers.getLast().maxY() <= dimensionMaxY - 16;
        }
    }

    /**
     * For width 854: available 822, wide, paired (822-8)/2 = 407, edit buttons min(150, 798/4) =
     * 150, rows 640 wide and 24 tall. For width 427: compact, available 395, paired and edit
     * buttons 193, rows 395 wide and 36 tall.
     */
    private static LayoutMetrics layoutMetrics(int screenWidth) {
        // Every width is clamped to at least 1 so very narrow windows do not produce zero or
        // negative widths.
        int availableWidth = Math.max(1, screenWidth - 2 * SCREEN_PADDING);
        boolean compact = screenWidth < COMPACT_LAYOUT_WIDTH;
        int pairedButtonWidth = Math.max(1, (availableWidth - BUTTON_GAP) / 2);
        int editButtonWidth = compact
                ? pairedButtonWidth
                : Math.max(1, Math.min(150, (availableWidth - 3 * BUTTON_GAP) / 4));
        return new LayoutMetrics(
                compact,
                compact ? COMPACT_FOOTER_HEIGHT : WIDE_FOOTER_HEIGHT,
                Math.min(MAX_ROW_WIDTH, availableWidth),
                compact ? COMPACT_ROW_HEIGHT : WIDE_ROW_HEIGHT,
                editButtonWidth,
                Math.min(150, pairedButtonWidth),
                compact ? availableWidth : Math.min(150, availableWidth));
    }

    /**
     * Returns where the two text parts of a row go. Stacked rows put the details 14 pixels under
     * the type, and the 23-pixel block height used for centring is 14 plus the 9 used for
     * single-line rows.
     */
    private static RowTextLayout rowTextLayout(int contentX, int contentY, int contentWidth, int contentHeight) {
        int textX = contentX + TEXT_PADDING;
        int textWidth = Math.max(0, contentWidth - 2 * TEXT_PADDING);
        if (textWidth < STACKED_TEXT_THRESHOLD) {
            int leftY = contentY + Math.max(0, (contentHeight - 23) / 2);
            return new RowTextLayout(true, textX, leftY, textWidth, textX, leftY + 14, textWidth);
        }
        int columnsWidth = Math.max(0, textWidth - TEXT_COLUMN_GAP);
        // The left column takes two fifths of the space, clamped to 96..180: for text width 624
        // the columns get 612, so the left column is 180 and the right one 624 - 180 - 12 = 432.
        int leftWidth = Math.min(180, Math.max(96, columnsWidth * 2 / 5));
        leftWidth = Math.min(leftWidth, columnsWidth);
        int rightX = textX + leftWidth + TEXT_COLUMN_GAP;
        int rightWidth = Math.max(0, textWidth - leftWidth - TEXT_COLUMN_GAP);
        int y = contentY + Math.max(0, (contentHeight - 9) / 2);
        return new RowTextLayout(false, textX, y, leftWidth, rightX, y, rightWidth);
    }

    /**
     * Text that fits is returned unchanged. Longer text is cut to leave room for the ellipsis and
     * rebuilt from its plain string, so styling is not carried over.
     */
    private static Component fitText(Font font, Component text, int maxWidth) {
        if (maxWidth <= 0) {
            return Component.empty();
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        int ellipsisWidth = font.width(ELLIPSIS);
        // When even the ellipsis is too wide, only as much of it as fits is returned.
        if (ellipsisWidth > maxWidth) {
            return Component.literal(font.plainSubstrByWidth(ELLIPSIS, maxWidth));
        }
        return Component.literal(font.plainSubstrByWidth(text.getString(), maxWidth - ellipsisWidth) + ELLIPSIS);
    }

    /**
     * Immutable editor view of one layer. source holds the generator layer it came from, or null
     * for a layer made in this screen.
     */
    public record EditableLayer(
            int minY, int maxY, LayerType type, boolean primary, @Nullable Layer source) {
        public EditableLayer(int minY, int maxY, LayerType type, boolean primary) {
            this(minY, maxY, type, primary, null);
        }

        private Layer build(HolderLookup.Provider registries) {
            // The source is reused only while its settings still map to the selected type. The
            // range and primary flag always come from the editor, and everything else comes from
            // the source.
            if (source != null && LayerType.of(source.settings()) == type) {
                return new Layer(
                        minY,
                        maxY,
                        source.settings(),
                        source.biomeSource(),
                        primary,
                        source.verticalMode(),
                        source.verticalExtension(),
                        source.rules());
            }
            // A new layer, or one whose type was changed away from its source, is built from the
            // type's preset.
            return type.buildLayer(registries, minY, maxY, primary);
        }

        /**
         * True when the source is kept for this type but the type's own matches check rejects it;
         * such layers are labelled custom.
         */
        private boolean customSource() {
            return source != null && LayerType.of(source.settings()) == type && !type.matches(source);
        }

        private String displayTypeName() {
            return customSource()
                    ? "Custom (" + type.displayName() + " settings)"
                    : type.displayName();
        }

        private String biomeDescription() {
            return customSource() ? "custom source (preserved)" : type.biomePresetName();
        }
    }

    private record LayoutMetrics(boolean compactFooter, int footerHeight, int rowWidth, int rowHeight,
            int editButtonWidth, int commitButtonWidth, int fullButtonWidth) {
    }

    private record RowTextLayout(boolean stacked, int leftX, int leftY, int leftWidth,
            int rightX, int rightY, int rightWidth) {
    }

    /**
     * invalid results carry zero bounds, so callers must check valid before reading minY and maxY.
     */
    private record RangeValidation(boolean valid, int minY, int maxY, Component message) {
        private static RangeValidation valid(int minY, int maxY) {
            return new RangeValidation(true, minY, maxY, Component.literal("Range is valid."));
        }

        private static RangeValidation invalid(String message) {
            return new RangeValidation(false, 0, 0, Component.literal(message));
        }
    }

    /**
     * A non-static inner screen, so it reads the outer layers and dimension bounds and calls the
     * outer validateRange and updateLayerRange. layerIndex is fixed when the form opens.
     */
    private final class LayerRangeScreen extends Screen {
        private static final int FORM_WIDTH = 320;
        private static final int FIELD_HEIGHT = 20;
        private static final int FIELD_GAP = 8;
        private static final int INVALID_TEXT_COLOUR = 0xFFFF5555;
        private static final int VALID_STATUS_COLOUR = 0xFFA0A0A0;

        private final int layerIndex;
        private final EditableLayer original;
        private @Nullable EditBox minimumInput;
        private @Nullable EditBox maximumInput;
        private @Nullable Button applyButton;
        private @Nullable Button cancelButton;
        /**
         * A placeholder that keeps the field non-null until init replaces it with a real result.
         */
        private RangeValidation validation = RangeValidation.invalid("Enter both minimum and maximum Y.");

        private LayerRangeScreen(final int layerIndex, final EditableLayer original) {
            super(Component.literal("Edit Layer Y Range"));
            this.layerIndex = layerIndex;
            this.original = original;
        }

        @Override
        protected void init() {
            minimumInput = new EditBox(font, 1, FIELD_HEIGHT, Component.literal("Minimum Y"));
            maximumInput = new EditBox(font, 1, FIELD_HEIGHT, Component.literal("Maximum Y"));
            // Eleven characters fit any int, including the sign of the minimum.
            minimumInput.setMaxLength(11);
            maximumInput.setMaxLength(11);
            minimumInput.setValue(Integer.toString(original.minY()));
            maximumInput.setValue(Integer.toString(original.maxY()));

            addRenderableWidget(minimumInput);
            addRenderableWidget(maximumInput);
            applyButton = addRenderableWidget(Button.builder(Component.literal("Apply Range"), button -> apply()).build());
            cancelButton = addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).build());
            // Responders are attached after the starting values are set, and one explicit
            // validation runs once all widgets exist so the Apply button starts in the right
            // state.
            minimumInput.setResponder(value -> updateValidation());
            maximumInput.setResponder(value -> updateValidation());
            updateValidation();
            repositionElements();
        }

        @Override
        protected void setInitialFocus() {
            if (minimumInput != null) {
                setInitialFocus(minimumInput);
            } else {
                super.setInitialFocus();
            }
        }

        @Override
        protected void repositionElements() {
            if (minimumInput == null || maximumInput == null) {
                return;
            }

            // The form is at most 320 wide and split into two fields: for width 200 the form is
            // 168, each field 80, starting at x 16.
            int formWidth = Math.max(1, Math.min(FORM_WIDTH, width - 2 * SCREEN_PADDING));
            int fieldWidth = Math.max(1, (formWidth - FIELD_GAP) / 2);
            int formX = (width - formWidth) / 2;
            minimumInput.setPosition(formX, 76);
            minimumInput.setWidth(fieldWidth);
            maximumInput.setPosition(formX + fieldWidth + FIELD_GAP, 76);
            maximumInput.setWidth(fieldWidth);

            int buttonWidth = Math.max(1, Math.min(150, fieldWidth));
            // Buttons sit at y 132 but rise on short windows so they stay 28 pixels above the
            // bottom edge.
            int buttonY = Math.min(132, height - 28);
            if (applyButton != null) {
                applyButton.setPosition(width / 2 - buttonWidth - 4, buttonY);
                applyButton.setWidth(buttonWidth);
            }
            if (cancelButton != null) {
                cancelButton.setPosition(width / 2 + 4, buttonY);
                cancelButton.setWidth(buttonWidth);
            }
        }

        @Override
        public void onClose() {
            // Returns to the outer editor instance, so its edited layer list survives.
            minecraft.gui.setScreen(LayeredWorldScreen.this);
        }

        @Override
        public void extractRenderState(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            graphics.centeredText(font, title, width / 2, 20, -1);

            // The bottom layer is bounded by the dimension minimum and the top layer by the
            // dimension maximum. Other layers sit one block past each neighbour's edge.
            int availableMinY = layerIndex == 0 ? dimensionMinY : layers.get(layerIndex - 1).maxY() + 1;
            int availableMaxY = layerIndex + 1 == layers.size() ? dimensionMaxY : layers.get(layerIndex + 1).minY() - 1;
            Component available = Component.literal(
                    "Available between neighbours: " + availableMinY + " .. " + availableMaxY + " (gaps allowed)");
            graphics.centeredText(font, fitText(font, available, Math.max(1, width - 2 * SCREEN_PADDING)),
                    width / 2, 43, VALID_STATUS_COLOUR);

            if (minimumInput != null && maximumInput != null) {
                graphics.text(font, Component.literal("Minimum Y"), minimumInput.getX(), 64, -1);
                graphics.text(font, Component.literal("Maximum Y"), maximumInput.getX(), 64, -1);
            }
            graphics.centeredText(font, fitText(font, validation.message(), Math.max(1, width - 2 * SCREEN_PADDING)),
                    width / 2, 106, validation.valid() ? VALID_STATUS_COLOUR : INVALID_TEXT_COLOUR);
        }

        private void updateValidation() {
            if (minimumInput == null || maximumInput == null) {
                return;
            }
            // Revalidated on every keystroke in either field. The text colour and the Apply button
            // both follow the result.
            validation = validateRange(layerIndex, minimumInput.getValue(), maximumInput.getValue());
            int textColour = validation.valid() ? 0xFFE0E0E0 : INVALID_TEXT_COLOUR;
            minimumInput.setTextColor(textColour);
            maximumInput.setTextColor(textColour);
            if (applyButton != null) {
                applyButton.active = validation.valid();
            }
        }

        private void apply() {
            // Guards against stale input, because Apply reads the bounds stored in the last
            // validation.
            if (!validation.valid()) {
                return;
            }
            updateLayerRange(layerIndex, validation.minY(), validation.maxY());
            this.onClose();
        }
    }

    /**
     * Rows are a header followed by one row per layer, top layer first. Rows are rebuilt, not
     * changed, whenever layers changes.
     */
    private class DetailsList extends ObjectSelectionList<DetailsList.Entry> {
        public DetailsList() {
            // The row height is fixed here for this width, which is one reason a width change
            // rebuilds the whole screen.
            super(
                    LayeredWorldScreen.this.minecraft,
                    LayeredWorldScreen.this.width,
                    LayeredWorldScreen.this.layout.getContentHeight(),
                    LayeredWorldScreen.this.layout.getHeaderHeight(),
                    layoutMetrics(LayeredWorldScreen.this.width).rowHeight());
            this.populateList();
        }

        @Override
        public int getRowWidth() {
            return layoutMetrics(LayeredWorldScreen.this.width).rowWidth();
        }

        /**
         * Adds the header first, then walks layers backwards so the highest layer appears at the
         * top of the list.
         */
        private void populateList() {
            this.addEntry(new HeaderEntry(LayeredWorldScreen.this.font));
            for (int i = LayeredWorldScreen.this.layers.size() - 1; i >= 0; i--) {
                this.addEntry(new LayerEntry(LayeredWorldScreen.this.layers.get(i)));
            }
        }

        /**
         * Each selection change, including the ones inside resetRows, refreshes the footer
         * buttons.
         */
        @Override
        public void setSelected(@Nullable Entry selected) {
            super.setSelected(selected);
            LayeredWorldScreen.this.updateButtonValidity();
        }

        /**
         * The selection is kept by row position, because rebuilding replaces every entry object.
         * Callers whose layer moved reselect it afterwards.
         */
        public void resetRows() {
            int index = this.children().indexOf(getSelected());
            this.clearEntries();
            this.populateList();
            List<Entry> children = this.children();
            if (index >= 0 && index < children.size()) {
                this.setSelected(children.get(index));
            }
        }

        private static abstract class Entry extends ObjectSelectionList.Entry<Entry> {
        }

        /**
         * A non-selectable-looking label row using the same column layout as the layer rows so
         * titles line up.
         */
        private static class HeaderEntry extends Entry {
            private final Font font;

            public HeaderEntry(Font font) {
                this.font = font;
            }

            @Override
            public Component getNarration() {
                return CommonComponents.joinForNarration(TYPE_TITLE, RANGE_TITLE);
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                RowTextLayout text = rowTextLayout(getContentX(), getContentY(), getContentWidth(), getContentHeight());
                graphics.text(this.font, fitText(this.font, TYPE_TITLE, text.leftWidth()), text.leftX(), text.leftY(), -1);
                graphics.text(this.font, fitText(this.font, RANGE_TITLE, text.rightWidth()), text.rightX(), text.rightY(), -1);
            }
        }

        /**
         * Holds the exact record shown, so callers can find a row by reference after rows are
         * rebuilt.
         */
        private class LayerEntry extends Entry {
            private final EditableLayer layer;

            public LayerEntry(final EditableLayer layer) {
                this.layer = layer;
            }

            @Override
            public Component getNarration() {
                return Component.literal(layer.displayTypeName() + " layer from y " + layer.minY() + " to "
                        + layer.maxY() + " with biomes " + layer.biomeDescription());
            }

            @Override
            public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
                RowTextLayout text = rowTextLayout(getContentX(), getContentY(), getContentWidth(), getContentHeight());
                Component type = Component.literal(layer.displayTypeName() + (layer.primary() ? " (primary)" : ""));
                Component details = Component.literal(
                        layer.minY() + " .. " + layer.maxY() + "   biomes: " + layer.biomeDescription());
                graphics.text(LayeredWorldScreen.this.font,
                        fitText(LayeredWorldScreen.this.font, type, text.leftWidth()),
                        text.leftX(), text.leftY(), -1);
                graphics.text(LayeredWorldScreen.this.font,
                        fitText(LayeredWorldScreen.this.font, details, text.rightWidth()),
                        text.rightX(), text.rightY(), -1);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                // Selects through the list so the selection hook refreshes the buttons before
                // normal click handling continues.
                DetailsList.this.setSelected(this);
                return super.mouseClicked(event, doubleClick);
            }
        }
    }
}
