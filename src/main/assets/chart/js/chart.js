/*
 * What the chart pages share: the chart data's days and numbers, and one chart drawn with
 * Highcharts. The axis and tooltip dates take the page's dateFormat masks, which hold Highcharts
 * date formats.
 */

/* A "ddMMyy" day of the chart data as UTC milliseconds. */
function parseDay(d) {
	return Date.UTC(2000 + parseInt(d.substr(4, 2), 10), parseInt(d.substr(2, 2), 10) - 1, parseInt(d.substr(0, 2), 10));
}

/* A number of the chart data, which may come with a decimal comma. */
function num(v) {
	return parseFloat(String(v).replace(',', '.'));
}

/* series: [{name, color, bars, points: [[time, value]]}]; limits: dashed lines [{y, color, name}] */
function drawChart(selector, title, series, limits) {
	limits = limits || [];
	var ys = limits.map(function (l) { return l.y; });
	Highcharts.chart($(selector)[0], {
		chart: { height: 220, animation: false },
		plotOptions: { series: { animation: false } },
		title: { text: title, style: { fontSize: '13px' } },
		credits: { enabled: false },
		xAxis: { type: 'datetime', labels: { formatter: function () {
			return Highcharts.dateFormat(dateFormat.masks.shortDate, this.value); } } },
		yAxis: { title: { text: null }, softMin: ys.length ? Math.min.apply(null, ys) : undefined,
			softMax: ys.length ? Math.max.apply(null, ys) : undefined,
			// each label rounded to a tenth as the pages show their values, and set apart across the
			// chart (left, middle, right), since the lines may lie close together
			plotLines: limits.map(function (l, i) {
				return { value: l.y, color: l.color, dashStyle: 'Dash', width: 1, label: {
					text: l.name + ' ' + Math.round(10 * l.y) / 10,
					align: ['left', 'center', 'right'][i % 3], x: [5, 0, -5][i % 3] } };
			}) },
		tooltip: { formatter: function () {
			return Highcharts.dateFormat(dateFormat.masks.fullDate, this.x) + '<br>' + this.series.name + ': ' + this.y; } },
		series: series.map(function (s) {
			return { type: s.bars ? 'column' : 'line', name: s.name, color: s.color, data: s.points };
		})
	});
}
