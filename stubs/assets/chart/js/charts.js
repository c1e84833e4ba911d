/*
 * Stand-in for the charting library the chart pages were written for, which no registry here
 * serves: Highcharts.setOptions keeps the language options, and Highcharts.draw draws plain SVG
 * lines or bars with dashed limit lines. Needs jQuery.
 */
var Highcharts = {
	options: { lang: {} },

	setOptions: function (options) {
		Highcharts.options = $.extend(true, Highcharts.options, options);
	},

	/* series: [{name, color, bars, points: [[time, value]]}]; limits: [{y, color, name}] */
	draw: function (selector, title, series, limits) {
		var all = [], svg = [], w = 320, h = 180, pad = 30;
		limits = limits || [];
		$.each(series, function (i, s) { $.each(s.points, function (j, p) { all.push(p); }); });
		if (all.length === 0) {
			$(selector).html('<h4>' + title + '</h4><p>-</p>');
			return;
		}
		var xs = all.map(function (p) { return p[0]; }), ys = all.map(function (p) { return p[1]; })
			.concat(limits.map(function (l) { return l.y; })).concat(series.some(function (s) { return s.bars; }) ? [0] : []);
		var x0 = Math.min.apply(null, xs), x1 = Math.max.apply(null, xs) || 1;
		var y0 = Math.min.apply(null, ys), y1 = Math.max.apply(null, ys);
		var x = function (v) { return pad + (x1 === x0 ? (w - 2 * pad) / 2 : (v - x0) * (w - 2 * pad) / (x1 - x0)); };
		var y = function (v) { return h - pad - (y1 === y0 ? 0 : (v - y0) * (h - 2 * pad) / (y1 - y0)); };
		$.each(limits, function (i, l) {
			svg.push('<line x1="' + pad + '" x2="' + (w - pad) + '" y1="' + y(l.y) + '" y2="' + y(l.y) + '" stroke="' + l.color
				+ '" stroke-dasharray="4"/><text x="' + pad + '" y="' + (y(l.y) - 2) + '" font-size="9">' + l.name + ' ' + l.y + '</text>');
		});
		$.each(series, function (i, s) {
			if (s.bars) {
				$.each(s.points, function (j, p) {
					svg.push('<rect x="' + (x(p[0]) - 4) + '" y="' + Math.min(y(p[1]), y(0)) + '" width="8" height="'
						+ Math.abs(y(0) - y(p[1])) + '" fill="' + s.color + '"/>');
				});
			} else {
				svg.push('<polyline fill="none" stroke-width="2" stroke="' + s.color + '" points="'
					+ s.points.map(function (p) { return x(p[0]) + ',' + y(p[1]); }).join(' ') + '"/>');
			}
		});
		svg.push('<text x="' + pad + '" y="' + (h - 8) + '" font-size="9">' + dateFormat(dateFormat.masks.shortDate, x0)
			+ '</text><text x="' + (w - pad) + '" y="' + (h - 8) + '" font-size="9" text-anchor="end">'
			+ dateFormat(dateFormat.masks.shortDate, x1) + '</text>');
		$(selector).html('<h4>' + title + '</h4><svg viewBox="0 0 ' + w + ' ' + h + '" width="100%">' + svg.join('') + '</svg>'
			+ series.map(function (s) { return '<span style="color:' + s.color + '">&#9632; ' + s.name + '</span> '; }).join(''));
	}
};

/* A "ddMMyy" day of the chart data as UTC milliseconds. */
function parseDay(d) {
	return Date.UTC(2000 + parseInt(d.substr(4, 2), 10), parseInt(d.substr(2, 2), 10) - 1, parseInt(d.substr(0, 2), 10));
}

/* A number of the chart data, which may come with a decimal comma. */
function num(v) {
	return parseFloat(String(v).replace(',', '.'));
}
