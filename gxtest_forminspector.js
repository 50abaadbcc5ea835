// Page inspector: resolves the application's control names to page elements. ElementFinder runs
// this file in the page before each script of ControlNameHelper, which calls the functions below.
// A variable &Name is rendered with id vNAME, any other control Name with id NAME; in grid row N
// the id ends with _000N; a grid Name is a table (or smart table container) with id
// NameContainerTbl; a web component's controls lie inside the element whose id is the
// component's name, with the component's prefix (W and four digits, once for each level of
// nesting, as in W0003vNAME) before their ids.
window.gxtestInspector = {
    byId: function (root, id) {
        var wanted = id.toUpperCase();
        var all = root.querySelectorAll('[id]');
        for (var i = 0; i < all.length; i++)
            if (all[i].id.toUpperCase() === wanted) return all[i];
        return null;
    },
    result: function (element, webComponent, rows) {
        var tag = element.tagName.toLowerCase();
        var hasValue = tag === 'input' || tag === 'select' || tag === 'textarea';
        var value = hasValue ? element.value : (element.innerText || element.textContent || '');
        // A radio option stands for its group, whose value is that of the checked option.
        if (tag === 'input' && element.type === 'radio') {
            var group = document.getElementsByName(element.name);
            value = '';
            for (var i = 0; i < group.length; i++)
                if (group[i].checked) value = group[i].value;
        }
        return {
            Id: element.id,
            Value: value,
            Enabled: !element.disabled,
            Rows: rows || 0,
            WebComponent: webComponent
        };
    },
    // The part of a name or id that is compared: upper case, without "&" and the grid row suffix.
    matches: function (candidate, base, row, inComponent) {
        if (!candidate) return false;
        candidate = candidate.toUpperCase();
        var suffix = /_\d{4}$/.exec(candidate);
        if (row > 0) {
            if (!suffix || parseInt(suffix[0].substring(1), 10) !== row) return false;
        }
        if (suffix) candidate = candidate.substring(0, candidate.length - 5);
        var names = [base, 'V' + base, base + 'CONTAINERTBL'];
        for (var i = 0; i < names.length; i++) {
            if (candidate === names[i]) return true;
            if (inComponent && this.prefixed(candidate, names[i])) return true;
        }
        return false;
    },
    // True when candidate is name with a web component's prefix before it.
    prefixed: function (candidate, name) {
        var start = candidate.length - name.length;
        return start > 0 && candidate.substring(start) === name && /^(W\d{4})+$/.test(candidate.substring(0, start));
    },
    scope: function (webComponent) {
        return webComponent ? this.byId(document, webComponent) : document;
    },
    findControls: function (control, row, webComponent) {
        var root = this.scope(webComponent), results = [];
        if (!root) return results;
        var base = control.replace(/^&/, '').toUpperCase();
        var all = root.querySelectorAll('[id], [name]');
        for (var i = 0; i < all.length; i++) {
            var element = all[i];
            if (this.matches(element.id, base, row, !!webComponent) ||
                this.matches(element.getAttribute('name'), base, row, !!webComponent))
                results.push(this.result(element, webComponent));
        }
        return results;
    },
    findTables: function (table, row, webComponent) {
        var root = this.scope(webComponent), results = [];
        if (!root) return results;
        var base = table.toUpperCase() + 'CONTAINERTBL';
        var all = root.querySelectorAll('[id]');
        for (var i = 0; i < all.length; i++) {
            var element = all[i], id = element.id.toUpperCase();
            if (id !== base && !(webComponent && this.prefixed(id, base))) continue;
            var rows;
            if (element.tagName.toLowerCase() === 'table') {
                // The table's own body rows with a data cell, not the rows of tables in its cells.
                rows = 0;
                var trs = element.rows;
                for (var j = 0; j < trs.length; j++) {
                    var data = false;
                    for (var k = 0; k < trs[j].cells.length; k++)
                        if (trs[j].cells[k].tagName.toLowerCase() === 'td') data = true;
                    if (data && trs[j].parentNode.tagName.toLowerCase() === 'tbody') rows++;
                }
            } else {
                rows = element.children.length;
            }
            results.push(this.result(element, webComponent, rows));
        }
        return results;
    },
    getMessages: function () {
        var messages = [];
        var all = document.querySelectorAll('.gx-error-message, .gx-warning-message, .gx-info-message');
        for (var i = 0; i < all.length; i++) {
            var text = (all[i].innerText || '').trim();
            // An element that is not rendered has no boxes; offsetParent is null for fixed ones too.
            if (all[i].getClientRects().length > 0 && text) messages.push(text);
        }
        return messages;
    }
};
