// Script of the move list page written by webview/BoardPosition. Each move is an anchor whose
// data-z attribute holds the move's token id; the app's bridge is AndroidMoveList.

var selectedTokenId = "";
var longPressTimer = null;
var longPressed = false;

function findToken(tokenId) {
    return document.querySelector('a[data-z="' + tokenId + '"]');
}

function markSelected(element) {
    var previous = document.querySelectorAll("a.sel");
    for (var i = 0; i < previous.length; i++) {
        previous[i].classList.remove("sel");
    }
    if (element) {
        element.classList.add("sel");
        selectedTokenId = element.getAttribute("data-z");
    } else {
        selectedTokenId = "";
    }
}

// Called by a move's onclick: selects it and asks the app to show the position after it.
function z(element) {
    if (longPressed) {
        longPressed = false;
        return false;
    }
    markSelected(element);
    AndroidMoveList.jumpToSpecificMove(element.getAttribute("data-z"));
    return false;
}

function selectElementWithTokenIdAndJump(tokenId) {
    var element = findToken(tokenId);
    markSelected(element);
    if (element && element.scrollIntoView) {
        element.scrollIntoView({block: "nearest"});
    }
}

function clearSelection() {
    markSelected(null);
}

function saveSelectedTokenId() {
    AndroidMoveList.saveSelectedTokenId(selectedTokenId);
}

function cancelLongPress() {
    if (longPressTimer) {
        clearTimeout(longPressTimer);
        longPressTimer = null;
    }
}

// A move held for half a second is selected and reported as a long press; the click that follows
// is then ignored.
document.addEventListener("touchstart", function (event) {
    var element = event.target.closest ? event.target.closest("a[data-z]") : null;
    cancelLongPress();
    longPressed = false;
    if (!element) {
        return;
    }
    longPressTimer = setTimeout(function () {
        longPressTimer = null;
        longPressed = true;
        markSelected(element);
        AndroidMoveList.longPressTokenId(element.getAttribute("data-z"), "long");
    }, 500);
}, {passive: true});
document.addEventListener("touchend", cancelLongPress, {passive: true});
document.addEventListener("touchmove", cancelLongPress, {passive: true});
