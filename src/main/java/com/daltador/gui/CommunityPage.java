package com.daltador.gui;

import com.google.gson.JsonObject;
import com.daltador.community.CommunityClient;
import com.daltador.community.LookCode;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.controls.ActionRow;
import com.daltador.gui.controls.ButtonRow;
import com.daltador.gui.controls.CommunityCardRow;
import com.daltador.gui.controls.HeaderRow;
import com.daltador.gui.controls.NoteRow;
import com.daltador.gui.controls.Row;
import com.daltador.i18n.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;

/** The community page: account row, a code-pasting apply row, own-look code and the top looks row by row. */
final class CommunityPage {
    /**
     * How many looks one top-list load asks for, starting at offset 0.
     */
    private static final int TOP = 5;
    /**
     * A status message stays visible for 7000 ms, that is 7 seconds after say().
     */
    private static final long MESSAGE_MS = 7000;
    /**
     * Placeholder shown in the code entry. applyCode treats it like an empty entry, so applying
     * the untouched hint asks for a code.
     */
    private static final String CODE_HINT = "STL-XXXXXX";
    /**
     * Leaves room for an offline code that carries a whole look, not just an id.
     */
    private static final int CODE_LETTERS = 2000;

    private final List<Row> rows = new ArrayList<>();
    private final NoteRow listNote = new NoteRow(this::listNote);
    private final List<CommunityCardRow> cards = new ArrayList<>();
    /**
     * -1 means no list has arrived yet. The sign-in catch-up waits for total >= 0, and only 0
     * shows the "empty" note.
     */
    private int total = -1;
    private boolean loading, failed, started, loadedSignedIn;
    private String message;
    private long messageAt;

    /**
     * The page object stays reachable only through the method references held by its rows.
     */
    static List<Row> build() {
        return new CommunityPage().rows;
    }

    private CommunityPage() {
        rows.add(new HeaderRow("daltador.group.account"));
        rows.add(new ButtonRow("daltador.option.communityAccount", this::accountText, this::accountButton, () -> true, this::accountAction));
        rows.add(new ActionRow("daltador.option.enterCode", "daltador.menu.apply", "daltador.menu.apply",
                this::applyCode, () -> true, () -> CODE_HINT).maxLetters(CODE_LETTERS));
        rows.add(new ButtonRow("daltador.option.lookCode", () -> Lang.tr("daltador.option.lookCode"),
                () -> Lang.tr("daltador.menu.copyCode"), () -> true, this::copyLookCode));
        rows.add(new NoteRow(this::message));

        rows.add(new HeaderRow("daltador.group.top").withAction(
                Icons.REFRESH, "daltador.menu.refresh", () -> { if (!loading) load(); }, () -> loading));
        rows.add(listNote);
        rows.add(new ButtonRow("daltador.community.moreOnSite",
                () -> Lang.tr("daltador.community.moreOnSite"),
                () -> Lang.tr("daltador.menu.showMore"),
                () -> true, () -> openSite("/")));
    }

    // --- the account row: signs in on first sight, then keeps showing where it stands ---
    private String accountText() {
        // The first time this row's text is asked for, it starts the sign-in and the first list
        // load. started keeps that to once.
        if (!started) {               // first sight: sign in, then look
            started = true;
            CommunityClient.signIn();
            load();
        }
        var state = CommunityClient.state();
        // the list may have been loaded before the sign-in settled - reload the top
        // once for the signed-in player
        if (state == CommunityClient.State.SIGNED_IN && !loadedSignedIn && !loading && total >= 0) {
            load();
        }
        return switch (state) {
            case SIGNED_IN -> Lang.tr("daltador.community.signedIn", CommunityClient.playerName());
            case FAILED -> Lang.tr(CommunityClient.failureKey());
            // Any state other than signed in or failed reads as still signing in.
            default -> Lang.tr("daltador.community.signingIn");
        };
    }

    // after a failure the button retries the sign-in; otherwise it opens the site
    private String accountButton() {
        return Lang.tr(CommunityClient.state() == CommunityClient.State.FAILED
                ? "daltador.menu.retry" : "daltador.menu.openSite");
    }

    private void accountAction() {
        if (CommunityClient.state() == CommunityClient.State.FAILED) {
            CommunityClient.signIn();
        } else {
            openSite("/");
        }
    }

    /** Opens a site page in the browser; when signed in, asks for a signed-in link first
     *  and falls back to the plain address if none comes back. */
    private void openSite(String path) {
        if (CommunityClient.state() != CommunityClient.State.SIGNED_IN) {
            browse("https://community-site.example" + path);
            return;
        }
        // An error also reaches here as a null url, so any failure falls back to the plain
        // address.
        later(CommunityClient.siteLink(path), (url, err) ->
                browse(url != null ? url : "https://community-site.example" + path));
    }

    private void browse(String url) {
        Links.open(url);
        say(Lang.tr("daltador.community.siteOpened"));
    }

    // --- the code row: one shared STL- format, id or blob ---
    private void applyCode(String code) {
        // A blank entry and the untouched hint both count as no code.
        if (code.isBlank() || CODE_HINT.equals(code)) {
            say(Lang.tr("daltador.community.typeCode"));
        } else if (LookCode.looksLikeOne(code)) {  // offline: the code IS the look
            JsonObject settings = LookCode.read(code);
            // A code can look like one and still fail to read.
            if (settings == null) { say(Lang.tr("daltador.community.badCode")); return; }
            var name = Lang.tr("daltador.community.pastedLook");
            // Wrapped in a preset so the neutral base is reset before the pasted settings go on
            // top.
            new Presets.Preset("code", name,
                    config -> SavedLooks.apply(CommunityClient.asSaved(name, settings), config))
                    .apply(LyricsConfig.getInstance());
            say(Lang.tr("daltador.community.appliedCode"));
        } else {
            // Anything not shaped like an offline code is sent as an id to fetch.
            later(CommunityClient.fetch(code), (look, err) -> {
                if (look != null) {
                    CommunityCardRow.presetOf(look).apply(LyricsConfig.getInstance());
                    say(Lang.tr("daltador.community.applied", look.name()));
                } else {
                    var refused = CommunityClient.refusal(err);
                    // Only a 404 refusal means the code is unknown. Any other failure, or no
                    // refusal at all, shows the general error.
                    say(Lang.tr(refused != null && refused.status == 404
                            ? "daltador.community.badCode" : "daltador.community.error"));
                }
            });
        }
    }

    private void copyLookCode() {
        Minecraft.getInstance().keyboardHandler.setClipboard(LookCode.of(LyricsConfig.getInstance()));
        say(Lang.tr("daltador.community.codeCopied"));
    }

    // --- the list ---
    private void load() {
        // failed is cleared up front so the note switches to "loading" instead of the old error.
        loading = true;
        failed = false;
        // remember whether this list was asked for as the signed-in player, so the
        // anonymous->signed-in catch-up in accountText runs only once
        boolean signedIn = CommunityClient.state() == CommunityClient.State.SIGNED_IN;
        later(CommunityClient.list("top", "", 0, TOP), (page, err) -> {
            loading = false;
            if (page == null) {
                // A failed reload keeps the cards already shown and reports an error only when
                // there are none.
                failed = cards.isEmpty();
                return;
            }
            loadedSignedIn = signedIn;
            total = page.total();
            // Old cards come out and the new ones go in just above listNote, in page order; at++
            // keeps that order.
            rows.removeAll(cards);
            cards.clear();
            int at = rows.indexOf(listNote);
            for (var look : page.items()) {
                var card = new CommunityCardRow(look, cards.size(), this::applied, this::like);
                cards.add(card);
                rows.add(at++, card);
            }
        });
    }

    private String listNote() {
        if (failed) return Lang.tr("daltador.community.error");
        // During a refresh the old cards stay visible, so the loading note shows only on an empty
        // list.
        if (loading && cards.isEmpty()) return Lang.tr("daltador.community.loading");
        // null hides the note. Only a server total of 0 counts as empty; a page that hasn't
        // arrived does not.
        return total == 0 ? Lang.tr("daltador.community.empty") : null;
    }

    private void applied(CommunityCardRow card) {
        say(Lang.tr("daltador.community.applied", card.look().name()));
    }

    private void like(CommunityCardRow card) {
        if (CommunityClient.state() != CommunityClient.State.SIGNED_IN) {
            say(Lang.tr("daltador.community.likeNeedsSignIn"));
            return;
        }
        boolean want = !card.liked();
        // The heart flips before the answer. A failure flips it back, and a success replaces the
        // like count with the server's.
        card.setLiked(want);  // optimistic
        later(CommunityClient.like(card.look().id(), want), (count, err) -> {
            if (count != null) {
                card.likes(count);
            } else {
                card.setLiked(!want);  // the call failed - take the heart back
                say(Lang.tr("daltador.community.error"));
            }
        });
    }

    /** Shows a short status message in the note row for a few seconds. */
    private void say(String text) {
        message = text;
        messageAt = System.currentTimeMillis();
    }

    private String message() {
        // The message expires after MESSAGE_MS. Said at t, it shows until just before t + 7000.
        return message != null && System.currentTimeMillis() - messageAt < MESSAGE_MS ? message : null;
    }

    /** HTTP callbacks land off-thread; page state is touched on the game thread. */
    private static <T> void later(CompletableFuture<T> future,
                                  BiConsumer<T, Throwable> then) {
        // A failed future hands the callback a null value, so callbacks can test the value alone.
        // err is still passed on for the refusal lookup.
        future.whenComplete((value, err) -> Minecraft.getInstance()
                .execute(() -> then.accept(err == null ? value : null, err)));
    }
}
