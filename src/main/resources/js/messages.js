/* Shows coded messages in a page: vivid.trace.views.messages.messages_view_direct(messages, mountId). */
var vivid = window.vivid || {};
vivid.trace = vivid.trace || {};
vivid.trace.views = vivid.trace.views || {};
vivid.trace.views.messages = vivid.trace.views.messages || {};

/* Writes each message's code and text into the element with id mountId, as text, never as HTML. */
vivid.trace.views.messages.messages_view_direct = function (messages, mountId) {
    var mount = document.getElementById(mountId);
    messages.forEach(function (message) {
        var line = document.createElement("p");
        line.className = "vt-message vt-message-" + String(message.type).toLowerCase();
        line.textContent = (message.code ? message.code + ": " : "") + message.message;
        mount.appendChild(line);
    });
};
