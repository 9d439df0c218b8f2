/*
 * Builds, inside one constructor, a fixed and ordered table of Command entries. Each entry pairs a
 * descriptive label with several integer arrays and a handler object: a leading code array,
 * zero-filled slot arrays whose lengths set counts, short marker arrays such as {0x13}, {0x11} or
 * {0x1F}, and the handler. Most handlers are created as inner instances of the CommandSet passed
 * in, so they are all bound to that one owner. The two engine entries use nested classes that need
 * no owner, and one entry passes null. Three loops generate the numbered oscillogram entries.
 * Insertion order fixes each entry's index in the list.
 */
package port;

import java.util.ArrayList;

/**
 * A final ArrayList subclass that adds no methods of its own. All of its content comes from the
 * constructor, so once construction finishes it behaves like any ordinary mutable ArrayList of
 * Command objects.
 */
final class CommandSet$1 extends ArrayList<Command> {
    /**
     * Set once in the constructor and used only as the enclosing instance for each owner.new
     * expression. Each such expression creates a new handler object, so no two entries share a
     * handler instance.
     */
    private CommandSet owner;

    /**
     * The commandSet argument must not be null. With null, owner stays null and the first
     * owner.new expression throws NullPointerException before any entry has been added.
     */
    CommandSet$1(CommandSet commandSet) {
        // Calls the no-argument ArrayList constructor, so the list starts with the default
        // capacity and grows as the add calls below fill it.
        super();
        // This assignment must come before the first add. Every owner.new below reads this field,
        // and while it is still null those expressions would throw.
        this.owner = commandSet;
        // The four injector-type entries are identical apart from the label and the single value
        // in the first array, which runs 0x01, 0x02, 0x03, 0x04. Each passes seven arrays: the
        // first is the code, the fourth is {0x11}, the seventh is {0x1F}, and the rest are empty.
        // Each ends with a fresh AckHandler.
        add(new Command(
                "Установить тип форсунки « BOSCH »", 
                new int[]{0x01}, 
                new int[0],
                new int[0],
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command(
                "Установить тип форсунки « DELPHI »", 
                new int[]{0x02},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command(
                "Установить тип форсунки « PIEZO »", 
                    new int[]{0x03}, 
                    new int[0],
                    new int[0],
                    new int[]{0x11}, new int[0],
                    new int[0],
                    new int[]{0x1F},
                    owner.new AckHandler()));

        add(new Command(
                "Установить тип форсунки « DENSO »", new int[]{0x04},
                new int[0],
                new int[0],
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        // The fourth array here has two elements, {0x79, 0x1B}, and its second element repeats
        // this entry's own first code 0x1B. The fifth array has four zero slots, followed by
        // {0x13} in the sixth array.
        add(new Command(
                "Запрос уровня жидкости и ТЕКУЩЕГО времени таймера", 
                new int[]{0x1B}, 
                new int[0],
                new int[0],
                new int[]{0x79, 0x1B}, 
                new int[4], 
                new int[]{0x13},
                new int[]{0x1F},
                owner.new LevelAndTimerHandler()));

        // This entry passes only six arrays before the handler, where most entries pass seven.
        // Both shapes compile, so Command has one constructor with the trailing array and one
        // without it. Here the fifth array has five slots and is paired with {0x13}.
        add(new Command("Запрос версии прошивки", 
                new int[]{0x10}, 
                new int[0],
                new int[0],
                new int[]{0x70}, 
                new int[5], 
                new int[]{0x13}, 
                owner.new FirmwareVersionHandler()));

        // This is the only entry whose seventh array is {0x18} instead of {0x1F}, and the only one
        // whose fourth array is {0x19}.
        add(new Command("Проверка связи", 
                new int[]{0x12},
                new int[0], 
                new int[0],
                new int[]{0x19},
                new int[0], 
                new int[0],
                new int[]{0x18},
                owner.new LinkCheckHandler()));

        // It uses AckHandler like the plain set entries, but its fourth array is {0x1C} rather
        // than the {0x11} found in most AckHandler entries. The handler type alone therefore does
        // not fix the fourth code.
        add(new Command("Подготовка измерителя", 
                new int[]{0x16}, 
                new int[0],
                new int[0],
                new int[]{0x1C},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        // The entries with first codes 0x20, 0x22 and 0x23 all expect the same fourth array {0x23}
        // and each gets its own StartHandler. For the 0x23 entry, the first and fourth arrays hold
        // the same value.
        add(new Command("Запуск теста", 
                new int[]{0x20},
                new int[0],
                new int[0],
                new int[]{0x23},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new StartHandler()));

        // The stop entry mirrors the start entries in shape, but its fourth array is {0x24} and it
        // uses StopHandler.
        add(new Command("Остановка теста",
                new int[]{0x21},
                new int[0],
                new int[0],
                new int[]{0x24},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new StopHandler()));

        add(new Command("Запуск прогрева",
                new int[]{0x22},
                new int[0],
                new int[0],
                new int[]{0x23},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new StartHandler()));

        add(new Command("Запуск продувки",
                new int[]{0x23},
                new int[0],
                new int[0],
                new int[]{0x23},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new StartHandler()));

        // EngineStart is created with new CommandSet.EngineStart() and no enclosing instance. That
        // only compiles if it is a static nested class, so this handler, unlike the owner.new
        // ones, is not tied to owner.
        add(new Command(
                "Запуск двигателя", 
                new int[]{0x26},
                new int[0],
                new int[0],
                new int[]{0x27}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                new CommandSet.EngineStart()));

        // A single-slot fifth array is paired with an empty sixth array. In this file, entries
        // whose fifth array has one slot never pass {0x13} after it. This is the six-array form,
        // with no trailing {0x1F}.
        add(new Command("запрос напряжения", 
                new int[]{0x27}, 
                new int[0],
                new int[0],
                new int[]{0x42},
                new int[1],
                new int[0], 
                owner.new VoltageHandler()));

        // Like the engine-start entry, EngineStop is a static nested class built without owner.
        // Its fourth array is {0x29}.
        add(new Command("Остановка двигателя", 
                new int[]{0x28},
                new int[0],
                new int[0],
                new int[]{0x29},
                new int[0],
                new int[0],
                new int[]{0x1F},
                new CommandSet.EngineStop()));

        // The fourth array is {0x43} with one slot. The entry keeps the trailing {0x1F}, unlike
        // the single-slot temperature and voltage entries around it.
        add(new Command("запрос о наличии результата ЭХО БИПА", 
                new int[]{0x29},
                new int[0],
                new int[0],
                new int[]{0x43},
                new int[1],
                new int[0],
                new int[]{0x1F},
                owner.new EchoBeepFlagHandler()));

        // This entry has the same label and handler class as the {0x27} voltage entry. It differs
        // only in its first array, {0x2A}, so the label cannot tell the two apart.
        add(new Command("запрос напряжения", 
                new int[]{0x2A}, 
                new int[0],
                new int[0],
                new int[]{0x42},
                new int[1],
                new int[0], 
                owner.new VoltageHandler()));

        // The fourth array {0x64} also appears in every oscillogram-segment entry, but those
        // reserve twenty slots where this one reserves four. The fourth array alone therefore does
        // not identify which entry a value belongs to.
        add(new Command("запрос о наличии результата ЭХО БИПА", 
                new int[]{0x2B},
                new int[0],
                new int[0],
                new int[]{0x64}, 
                new int[4],
                new int[]{0x13},
                new int[]{0x1F},
                owner.new EchoBeepResultHandler()));

        // This is the only entry in the list that passes null where every other entry passes a
        // handler object. It uses the six-array form with an empty fifth array.
        add(new  Command("команда СБРОС КОНТРОЛЛЕРА", 
                new int[]{0x2F},
                new int[0], 
                new int[0],
                new int[]{0x10},
                new int[0],
                new int[0],
                null));

        // The temperature entries with first codes 0x31 and 0x34 to 0x39 each reserve one slot.
        // Each has its own fourth code (0x40, 0x48, 0x49 to 0x4C, 0x47) and its own handler class.
        add(new Command("Запрос температуры бака", 
                new int[]{0x31},
                new int[0],
                new int[0], 
                new int[]{0x40},
                new int[1],
                new int[0],
                owner.new TankTemperatureHandler()));

        // Four slots follow the fourth array {0x60}, but the sixth array is empty here. So not
        // every multi-slot entry passes {0x13}.
        add(new Command("Запрос уровня жидкости", 
                new int[]{0x32},
                new int[0],
                new int[0],
                new int[]{0x60},
                new int[4],
                new int[0],
                new int[]{0x1F},
                owner.new FluidLevelHandler()));

        // This entry shares its label with the {0x31} entry. It is separated from it by the first
        // array {0x34}, the fourth array {0x48} and the SecondTankTemperatureHandler class.
        add(new Command("Запрос температуры бака", 
                new int[]{0x34},
                new int[0],
                new int[0],
                new int[]{0x48},
                new int[1],
                new int[0],
                owner.new SecondTankTemperatureHandler()));

        // Across the four injector-temperature entries, the first code and the fourth code both
        // rise by one per injector number. For example, injector 1 is 0x35 to 0x49 and injector 4
        // is 0x38 to 0x4C.
        add(new Command("Запрос температуры форсунки №1", 
                new int[]{0x35},
                new int[0],
                new int[0],
                new int[]{0x49},
                new int[1],
                new int[0],
                owner.new Injector1TemperatureHandler()));

        add(new Command("Запрос температуры форсунки №2", 
                new int[]{0x36},
                new int[0], 
                new int[0],
                new int[]{0x4A},
                new int[1],
                new int[0],
                owner.new Injector2TemperatureHandler()));

        add(new Command("Запрос температуры форсунки №3", 
                new int[]{0x37},
                new int[0],
                new int[0],
                new int[]{0x4B},
                new int[1],
                new int[0],
                owner.new Injector3TemperatureHandler()));

        add(new Command("Запрос температуры форсунки №4", 
                new int[]{0x38},
                new int[0],
                new int[0],
                new int[]{0x4C},
                new int[1],
                new int[0],
                owner.new Injector4TemperatureHandler()));

        // The meter temperature breaks the run above: first code 0x39 pairs with fourth code 0x47,
        // not 0x4D.
        add(new Command("Запрос температуры измерителя", 
                new int[]{0x39},
                new int[0],
                new int[0],
                new int[]{0x47},
                new int[1],
                new int[0],
                owner.new MeterTemperatureHandler()));                                 

        // Sixteen slots with {0x13} after them. This is the largest fifth array among the
        // single-code entries. Only the generated oscillogram entries, with twenty slots, reserve
        // more.
        add(new Command("запрос индуктивности форсунок", 
                new int[]{0x3B},
                new int[0],
                new int[0],
                new int[]{0x67},
                new int[16],
                new int[]{0x13},
                new int[]{0x1F},
                owner.new InductanceHandler()));

        // Two slots and an empty sixth array, with no trailing array before PressureHandler.
        add(new Command("запрос реального ДАВЛЕНИЯ",
                new int[]{0x3D},
                new int[0], 
                new int[0], 
                new int[]{0x66},
                new int[2],
                new int[0],
                owner.new PressureHandler()));

        // Five slots plus {0x13}, in the six-array form.
        add(new Command("запрос АНАЛИЗА ПОДСОЕДИНЕЙ",
                new int[]{0x3E}, 
                new int[0], 
                new int[0], 
                new int[]{0x6B},
                new int[5],
                new int[]{0x13},
                owner.new ConnectionAnalysisHandler()));

        // Eight slots plus {0x13}, with the trailing {0x1F} present.
        add(new Command("запрос ПОСЛЕДНИХ ОШИБОК",
                new int[]{0x3F}, 
                new int[0], 
                new int[0],
                new int[]{0x6F},
                new int[8],
                new int[]{0x13},
                new int[]{0x1F},
                owner.new LastErrorsHandler()));

        // This is the first entry with a non-empty second array. It has one zero slot and an empty
        // third array, the same shape used by the one-slot set entries with first codes 0x42 to
        // 0x53.
        add(new Command("Установить регистр оборотов двигателя",
                new int[]{0x4B},
                new int[1],
                new int[0], 
                new int[]{0x11},
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        // The second values for positions 1 to 4 are 0x01, 0x02, 0x04 and 0x08. Each is a distinct
        // single bit rather than the position number itself, so position 3 sends 0x04, not 0x03.
        add(new Command("Задействовать форсунку на позиции №1",
                new int[]{0x41, 0x01},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("Задействовать форсунку на позиции №2",
                new int[]{0x41,0x02},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("Задействовать форсунку на позиции №3",
                new int[]{0x41,0x04},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("Задействовать форсунку на позиции №4", 
                new int[]{0x41,0x08},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));        

        // The one-slot set entries for codes 0x42, 0x43, 0x44, 0x46, 0x4A, 0x52 and 0x53 all share
        // one shape. It is second array new int[1], empty third array, {0x11}, empty fifth and
        // sixth arrays, {0x1F}, and AckHandler.
        add(new Command("Установка количества холостых впрысков", 
                new int[]{0x42},
                new int[1],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command("Установка количества рабочих впрысков",
                new int[]{0x43},
                new int[1],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command("Установка частоты впрысков", 
                new int[]{0x44},
                new int[1],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command("Установка давления",
                new int[]{0x46},
                new int[1],
                new int[0],
                new int[]{0x11},
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command("Установка напряжения",
                new int[]{0x4A},
                new int[1],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command("Установка наименования теста",
                new int[]{0x52},
                new int[1],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        add(new Command("Установка тип открытия",
                new int[]{0x53},
                new int[1],
                new int[0],
                new int[]{0x11},
                new int[0], new int[0], new int[]{0x1F},
                owner.new AckHandler()));        

        // Generates fifty entries whose first array is {0x54, i}, so the second value runs 0x01 to
        // 0x32. The loop variable also numbers the label, from 1 to 50. Forty-three entries come
        // before the loop, so segment i lands at list index 42 + i; segment 1 is at index 43.
        for (int i=1; i <= 50; i++) {
            add(new Command("Запрос осциллограммы участка № " + i, 
                new int[]{0x54, i},
                new int[0], 
                new int[0],
                new int[]{0x64},
                new int[20],
                new int[]{0x13},
                new int[]{0x1F},
                owner.new OscillogramSegmentHandler()));
        }

        // Second value 0x40 sits just past the segment range, which ends at 0x32, and just below
        // the numbered levels that start at 0x41.
        add(new Command("Уровень замера осциллограммы - автоматический",
                new int[]{0x54, 0x40},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        // i runs from 65 to 71 (0x41 to 0x47), giving seven entries. The label number is i - 64,
        // so 0x41 is level 1 and 0x47 is level 7. This continues on from the 0x40 automatic entry.
        for (int i=65; i <= 71; i++) {
                add(new Command("Уровень замера осциллограммы - " + (i - 64), 
                    new int[]{0x54, i},
                    new int[0],
                    new int[0],
                    new int[]{0x11},
                    new int[0],
                    new int[0], new int[]{0x1F},
                    owner.new AckHandler()));
        }

        // Second value 0x4B lies outside both loop ranges. Its fourth array is {0x54}, which
        // equals this entry's own first value, and it has one slot.
        add(new Command(
                "Запрос реального уровня замера осциллограммы",
                new int[]{0x54, 0x4B}, 
                new int[0],
                new int[0], 
                new int[]{0x54},
                new int[1],
                new int[0],
                new int[]{0x1F},
                owner.new OscillogramLevelHandler()));

        // i runs from 80 to 88 (0x50 to 0x58), giving nine entries. The label number is i - 80, so
        // these labels run 0 to 8, whereas the level labels above start at 1.
        for (int i=80; i <= 88; i++) {
            add(new Command("Частота замера осциллограммы - " + (i - 80), 
                new int[]{0x54, i},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));
        }

        // Second value 0x66 keeps clear of every other second value used under 0x54: 0x01 to 0x32,
        // 0x40 to 0x47, 0x4B and 0x50 to 0x58.
        add(new Command("Запустить замер осциллограммы канала давления",
                new int[]{0x54, 0x66},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        // The 0x55 entries from here through the 0x12 entry take no parameters, expect {0x11} and
        // use the six-array form with no trailing {0x1F}.
        add(new Command("отключить от счетчика все турбинки",
                new int[]{0x55, 0x00},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

        add(new Command("подключить к счетчику импульсов ТУРБИНКУ 1",
                new int[]{0x55, 0x01},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("подключить к счетчику импульсов ТУРБИНКУ 2",
                new int[]{0x55, 0x02},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("обнулить счетчик турбинок",
                new int[]{0x55, 0x10},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

        // Second value 0x11 is 0x10 combined with 0x01, and its label joins the 0x10 reset entry
        // with the 0x01 connect entry. Likewise 0x12 is 0x10 combined with 0x02.
        add(new Command("обнулить счетчик турбинок и подключить к счетчику ТУРБИНКУ 1",
                new int[]{0x55, 0x11},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("обнулить счетчик турбинок и подключить к счетчику ТУРБИНКУ 2",
                new int[]{0x55, 0x12},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        // The low-part read (0x22) reserves two slots and expects fourth array {0x68}. The full
        // read (0x24) reserves four slots and expects {0x69}. Both pass {0x13}.
        add(new Command("прочитать 2 младших байта счетчика турбинок",
                new int[]{0x55, 0x22},
                new int[0],
                new int[0],
                new int[]{0x68},
                new int[2],
                new int[]{0x13},
                owner.new TurbineCounterLowHandler()));

        add(new Command("прочитать все 4 байта счетчика турбинок",
                new int[]{0x55, 0x24},
                new int[0],
                new int[0],
                new int[]{0x69},
                new int[4],
                new int[]{0x13},
                owner.new TurbineCounterHandler()));

        // Fourth array {0x6A} with two slots. The {0x56, 0x56} entry also expects {0x6A} but
        // reserves eight slots, so the slot count follows the entry and not the fourth code.
        add(new Command("Прочитать время из регистров захвата таймера",
                new int[]{0x55, 0x32},
                new int[0], 
                new int[0], 
                new int[]{0x6A},
                new int[2],
                new int[]{0x13},
                owner.new CaptureTimeHandler()));

        // The 0x56 group is laid out by second value. Pressure modes use 0x01 to 0x03, sensor
        // types 0x11 to 0x17, a model query 0x1D, air-gap starts 0x41 to 0x44, valves 0x51 to
        // 0x54, and telemetry 0x56. Pump modes use 0x81 to 0x83, motor switches 0x8A to 0x8D, and
        // queries 0x96 and 0x98.
        add(new Command("выбор режима \"давление в ручном режиме\"",
                new int[]{0x56, 0x01},
                new int[0], 
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("выбор режима \"давление держится постоянно\"",
                new int[]{0x56,0x02},
                new int[0], 
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("выбор режима \"давление появляется при работе\"",
                new int[]{0x56,0x03},
                new int[0], 
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        // The seven sensor-type entries use second values 0x11 through 0x17. Their labels are not
        // unique: the 0x12 and 0x13 entries carry identical text and differ only in the code.
        add(new Command("выбор \"тип датчика давления BOSCH 1500 бар\"",
                new int[]{0x56,0x11},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("выбор \"тип датчика давления BOSCH 1600 бар\"",
                new int[]{0x56,0x12},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("выбор \"тип датчика давления BOSCH 1600 бар\"",
                new int[]{0x56,0x13},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("выбор \"тип датчика давления BOSCH 1800 бар\"",
                new int[]{0x56,0x14},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("выбор \"тип датчика давления BOSCH 2000 бар\"",
                new int[]{0x56,0x15},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("выбор \"тип датчика давления BOSCH 2400 бар\"",
                new int[]{0x56,0x16},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));        
        
        add(new Command("выбор \"тип датчика давления BOSCH 3200 бар\"",
                new int[]{0x56,0x17},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        // The fourth array {0x72, 0x1D} repeats this entry's second value. The matching write
        // entry, {0x66, 0x1D}, appears further down and reserves two slots in its second array
        // instead.
        add(new Command("Запрос модели датчика давления",
                new int[]{0x56,0x1D},
                new int[0],
                new int[0], 
                new int[]{0x72,0x1D},
                new int[2],
                new int[]{0x13},
                owner.new PressureSensorModelHandler()));

        // For the four air-gap entries, the low hex digit of the second value is the injector
        // number, 0x41 to 0x44.
        add(new Command("запуск замера воздушного зазора 1-й форсунки",
                new int[]{0x56,0x41},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("запуск замера воздушного зазора 2-й форсунки",
                new int[]{0x56,0x42},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("запуск замера воздушного зазора 3-й форсунки",
                new int[]{0x56,0x43},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("запуск замера воздушного зазора 4-й форсунки",
                new int[]{0x56,0x44},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        // The valve entries pair on and off on neighbouring codes: 0x51 on and 0x52 off for the
        // first valve, 0x53 on and 0x54 off for the second.
        add(new Command("ВКЛ. клапана подпора 10 бар",
                new int[]{0x56,0x51},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

        add(new Command("ВЫКЛ. клапана подпора 10 бар",
                new int[]{0x56,0x52},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("ВКЛ. клапана ВЕНТУРИ",
                new int[]{0x56,0x53},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("ВЫКЛ. клапана ВЕНТУРИ",
                new int[]{0x56,0x54},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

        // Eight slots with {0x13} and fourth array {0x6A}. This is the same fourth code as the
        // two-slot capture-time entry.
        add(new Command("Запрос \"телеметрии\" форсунок",
                new int[]{0x56,0x56},
                new int[0], 
                new int[0],
                new int[]{0x6A},
                new int[8],
                new int[]{0x13},
                owner.new TelemetryHandler()));

        // Three pump-mode entries, 0x81 to 0x83, each a plain {0x11} and AckHandler entry with no
        // parameters.
        add(new Command("Режим: подкачка должна работать совместно с ТНВД",
                new int[]{0x56,0x81},
                new int[0], 
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("Режим: подкачка должна быть ПОСТОЯННО ВКЛЮЧЕНА",
                new int[]{0x56,0x82},
                new int[0], 
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("Режим: подкачка должна быть ПОСТОЯННО ВЫКЛЮЧЕНА",
                new int[]{0x56,0x83},
                new int[0], 
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        // The motor switches alternate on and off: 0x8A and 0x8B for one motor, 0x8C and 0x8D for
        // the other.
        add(new Command("ВКЛЮЧИТЬ двигатель подкачки",
                new int[]{0x56,0x8A}, 
                new int[0], 
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        add(new Command("ВЫКЛЮЧИТЬ двигатель подкачки",
                new int[]{0x56,0x8B},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

        add(new Command("ВКЛЮЧИТЬ двигатель ТНВД",
                new int[]{0x56,0x8C},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

        add(new Command("ВЫКЛЮЧИТЬ двигатель ТНВД",
                new int[]{0x56,0x8D},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

        // A single slot under fourth array {0x46}, handled by ConnectionsHandler.
        add(new Command("запрос подключений",
                new int[]{0x56,0x96}, 
                new int[0], 
                new int[0],
                new int[]{0x46},
                new int[1],
                new int[0],
                owner.new ConnectionsHandler()));

        // Both this {0x56, 0x98} entry and the later {0x57, 0x98} entry expect fourth array {0x72,
        // 0x98}, reserve two slots and get their own HeaterFanTemperatureHandler.
        add(new Command("запрос температуры выключения ТЭНа и включения ВЕНТИЛЯТОРА",
                new int[]{0x56, 0x98},
                new int[0], 
                new int[0],
                new int[]{0x72, 0x98},
                new int[2], 
                new int[]{0x13},
                owner.new HeaterFanTemperatureHandler()));



       // Pump selection uses second values 0x00 to 0x03 under first code 0x57, and plunger
       // selection continues at 0x04 to 0x07.
       add(new Command("Выбор НАСОСА HP0",
                new int[]{0x57,0x00},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("Выбор НАСОСА CP1",
                new int[]{0x57, 0x01}, 
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("Выбор НАСОСА CP2",
                new int[]{0x57, 0x02},
                new int[0], 
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("Выбор НАСОСА CP3",
                new int[]{0x57,0x03},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("откл. обеих плунжеров насоса HP0",
                new int[]{0x57,0x04},
                new int[0],
                new int[0],
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("должен работать только 1-й плунжер насоса HP0",
                new int[]{0x57,0x05},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("должен работать только 2-й плунжер насоса HP0",
                new int[]{0x57,0x06},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("должны работать оба плунжера насоса HP0",
                new int[]{0x57,0x07}, 
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));        

       // Second values 0x12 and 0x24 are two plain set entries with no parameters.
       add(new Command("Выбор выбор напряжения ШИМА 12 вольт", 
                new int[]{0x57,0x12},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

       add(new Command("Выбор выбор напряжения ШИМА 24 вольта",
                new int[]{0x57,0x24},
                new int[0],
                new int[0],
                new int[]{0x11}, 
                new int[0],
                new int[0],
                owner.new AckHandler()));

       // The pulse on and off entries, 0x20 and 0x21, are the only 0x57 set entries that pass the
       // trailing {0x1F}.
       add(new Command("включить импульсы управления для НАСОСА HP0",
                new int[]{0x57,0x20},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("выключить импульсы управления для НАСОСА HP0",
                new int[]{0x57,0x21},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       // This label also appears on the {0x57, 0x4E} entry. The two are told apart only by their
       // second value, 0x42 and 0x4E.
       add(new Command("Выбор режима БЕЗМЕНЗУРКА",
                new int[]{0x57,0x42}, 
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0], owner.new AckHandler()));

       add(new Command("Левое вращение двигателя", 
                new int[]{0x57,0x4C},
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("Выбор режима БЕЗМЕНЗУРКА",
                new int[]{0x57,0x4E},
                new int[0],
                new int[0],
                new int[]{0x11}, 
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("Правое вращение двигателя",
                new int[]{0x57,0x52}, 
                new int[0],
                new int[0], 
                new int[]{0x11},
                new int[0], 
                new int[0],
                owner.new AckHandler()));

       // For 0xB1 and 0xB2, the fourth array repeats the second value with two slots. The
       // 360-degree entries, 0xB3 and 0xC3, expect only {0x72} with three slots and share the
       // Rotation360Handler class.
       add(new Command("запрос времени поворота на 120 градуса насоса HP-0",
                new int[]{0x57,0xB1},
                new int[0],
                new int[0],
                new int[]{0x72,0xB1},
                new int[2], 
                new int[]{0x13},
                owner.new Rotation120Handler()));

       add(new Command("запрос времени поворота на 1 градус насоса HP-0",
                new int[]{0x57,0xB2},
                new int[0],
                new int[0],
                new int[]{0x72,0xB2},
                new int[2],
                new int[]{0x13},
                owner.new Rotation1Handler()));

       add(new Command("запрос времени поворота на 360 градусов насоса HP-0",
                new int[]{0x57,0xB3}, 
                new int[0],
                new int[0], 
                new int[]{0x72},
                new int[3],
                new int[]{0x13},
                owner.new Rotation360Handler()));

       add(new Command("запрос времени поворота вала на 360 градусов",
                new int[]{0x57,0xC3},
                new int[0],
                new int[0], 
                new int[]{0x72},
                new int[3],
                new int[]{0x13},
                owner.new Rotation360Handler()));

       // These queries keep the second value in the fourth array. For example, {0x57, 0x61}
       // expects {0x72, 0x61}. By second value, DRV uses 0x61 and 0x62, ZME uses 0x71, 0x72 and
       // 0x73, and EAV uses 0x81, 0x82 and 0x83. Each entry reserves two slots with {0x13}.
       add(new Command("запрос скважности КЛАПАНА-РЕГУЛЯТОРА DRV",
                new int[]{0x57,0x61}, 
                new int[0],
                new int[0],
                new int[]{0x72,0x61}, 
                new int[2], 
                new int[]{0x13},
                owner.new DrvDutyHandler()));

       add(new Command("запрос скважности КЛАПАНА-РЕГУЛЯТОРА ZME", 
                new int[]{0x57,0x71},
                new int[0],
                new int[0],
                new int[]{0x72,0x71},
                new int[2], 
                new int[]{0x13},
                owner.new ZmeDutyHandler()));

       add(new Command("запрос скважности КЛАПАНА-РЕГУЛЯТОРА EAV", 
                new int[]{0x57,0x81},
                new int[0],
                new int[0],
                new int[]{0x72, 0x81}, 
                new int[2],
                new int[]{0x13},
                owner.new EavDutyHandler()));

       add(new Command("запрос частоты КЛАПАНА-РЕГУЛЯТОРА DRV",
                new int[]{0x57,0x62}, 
                new int[0],
                new int[0],
                new int[]{0x72,0x62},
                new int[2],
                new int[]{0x13},
                owner.new DrvFrequencyHandler()));

       add(new Command("запрос частоты КЛАПАНА-РЕГУЛЯТОРА ZME",
                new int[]{0x57,0x72}, 
                new int[0],
                new int[0],
                new int[]{0x72, 0x72},
                new int[2],
                new int[]{0x13},
                owner.new ZmeFrequencyHandler()));

       add(new Command("запрос частоты КЛАПАНА-РЕГУЛЯТОРА EAV",
                new int[]{0x57,0x82}, 
                new int[0], 
                new int[0], 
                new int[] {0x72, 0x82},
                new int[2],
                new int[]{0x13},
                owner.new EavFrequencyHandler()));

       add(new Command("запрос ТОКА КЛАПАНА-РЕГУЛЯТОРА ZME",
                new int[]{0x57,0x73},
                new int[0],
                new int[0],
                new int[]{0x72, 0x73},
                new int[2],
                new int[]{0x13},
                owner.new ZmeCurrentHandler()));

       add(new Command("запрос ТОКА КЛАПАНА-РЕГУЛЯТОРА EAV", 
                new int[]{0x57,0x83},
                new int[0],
                new int[0],
                new int[]{0x72, 0x83},
                new int[2],
                new int[]{0x13},
                owner.new EavCurrentHandler()));

       // The same two-slot pattern applies, with second value 0x97 echoed as {0x72, 0x97}.
       add(new Command("запрос значения регистра оборотов", 
                new int[]{0x57,0x97},
                new int[0],
                new int[0],
                new int[]{0x72, 0x97},
                new int[2], 
                new int[]{0x13},
                owner.new RpmRegisterHandler()));

       // This entry has the same label, fourth array and handler class as the {0x56, 0x98} entry,
       // but its first value is 0x57.
       add(new Command("запрос температуры выключения ТЭНа и включения ВЕНТИЛЯТОРА",        
                new int[]{0x57, 0x98},
                new int[0],
                new int[0],
                new int[]{0x72,0x98}, 
                new int[2], 
                new int[]{0x13},
                owner.new HeaterFanTemperatureHandler()));        

       // The test-setting entries 0x60 and 0x61 are the first with a multi-slot second array. They
       // reserve eight slots followed by {0x13} in the third array, then expect {0x11} with
       // nothing in the fifth array.
       add(new Command("общие установки ТЕСТА форсунок",
                new int[]{0x60},
                new int[8],
                new int[]{0x13},
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("переменные установки ТЕСТА форсунок",
                new int[]{0x61},
                new int[8],
                new int[]{0x13},
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       // The 0x66 write entries reuse the second values of the 0x56 and 0x57 queries: 0x1D, 0x61,
       // 0x71, 0x72, 0x73, 0x81, 0x82, 0x83 and 0x98. Each carries two parameter slots plus {0x13}
       // in place of two reply slots.
       add(new Command("Установка модели датчика давления",
                new int[]{0x66, 0x1D},
                new int[2],
                new int[]{0x13},
                new int[]{0x11},
                new int[0],
                new int[0],
                owner.new AckHandler()));

       add(new Command("установка скважности КЛАПАНОВ-РЕГУЛЯТОРОВ \u0421P2",
                new int[]{0x66, 0x51},
                new int[2],
                new int[]{0x13},
                new int[]{0x11}, 
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("установка скважности КЛАПАНА-РЕГУЛЯТОРА DRV",
                new int[]{0x66,0x61},
                new int[2],
                new int[]{0x13},
                new int[]{0x11},
                new int[0],
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("установка регистра накачки (скважности КЛАПАНА-РЕГУЛЯТОРА ZME для насоса \u0421\u04201, \u0421\u04203)",        
                new int[]{0x66, 0x71},
                new int[2], 
                new int[]{0x13}, 
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("установка скважности КЛАПАНА-РЕГУЛЯТОРА EAV",
                new int[]{0x66,0x81},
                new int[2],
                new int[]{0x13}, 
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("установка частоты КЛАПАНА-РЕГУЛЯТОРА ZME",
                new int[]{0x66,0x72},
                new int[2], 
                new int[]{0x13}, 
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("установка частоты КЛАПАНА-РЕГУЛЯТОРА EAV",
                new int[]{0x66,0x82},
                new int[2], 
                new int[]{0x13}, 
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("установка ТОКА КЛАПАНА-РЕГУЛЯТОРА ZME",
                new int[]{0x66,0x73},
                new int[2], 
                new int[]{0x13}, 
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

       add(new Command("установка ТОКА КЛАПАНА-РЕГУЛЯТОРА EAV",
                new int[]{0x66,0x83},
                new int[2], 
                new int[]{0x13},
                new int[]{0x11}, 
                new int[0], 
                new int[0],
                new int[]{0x1F},
                owner.new AckHandler()));

        // Second values 0x98, 0x99 and 0x9A follow each other, each with two slots, {0x13}, {0x11}
        // and the trailing {0x1F}.
        add(new Command("Установка температуры выключения тэна и включения вентилятора",
        new int[]{0x66,0x98},
        new int[2],
        new int[]{0x13},
        new int[]{0x11},
        new int[0],
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        add(new Command("установка ОБОРОТОВ ДВИГАТЕЛЯ",
        new int[]{0x66,0x99},
        new int[2],
        new int[]{0x13},
        new int[]{0x11},
        new int[0],
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        add(new Command("установка коефициента регулятора оборотов двигателя",
        new int[]{0x66,0x9A},
        new int[2],
        new int[]{0x13},
        new int[]{0x11},
        new int[0],
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        // The four 0xBA to 0xBD entries share one shape. The 0xBC and 0xBD entries carry the same
        // label and are distinguished only by the code.
        add(new Command("задание угла налива для насоса HP0 по времени",
        new int[]{0x66,0xBA}, 
        new int[2],
        new int[]{0x13},
        new int[]{0x11},
        new int[0],
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        add(new Command("задание угла налива для насоса HP0 в градусах",
        new int[]{0x66,0xBB}, 
        new int[2],
        new int[]{0x13}, 
        new int[]{0x11}, 
        new int[0], 
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        add(new Command("задание угла закрытия для насоса HP0 в градусах", 
        new int[]{0x66,0xBC},
        new int[2], 
        new int[]{0x13}, 
        new int[]{0x11}, 
        new int[0],
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        add(new Command("задание угла закрытия для насоса HP0 в градусах", 
        new int[]{0x66,0xBD}, 
        new int[2], 
        new int[]{0x13},
        new int[]{0x11},
        new int[0],
        new int[0], 
        new int[]{0x1F},
        owner.new AckHandler()));                 

        // First code 0x68 takes a second value, 0x41, and two parameter slots. The single value
        // 0x68 also appears elsewhere as the fourth array of the turbine low-part read.
        add(new Command("Принудительное включение-выключение клапанов замера",
        new int[]{0x68,0x41},
        new int[2], 
        new int[]{0x13}, 
        new int[]{0x11}, 
        new int[0], 
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        // This label matches the {0x43} entry, but here the code is {0x6C} and the second array
        // has two slots plus {0x13}, where {0x43} has one slot and no {0x13}.
        add(new Command("Установка количества рабочих впрысков",
        new int[]{0x6C},
        new int[2],
        new int[]{0x13}, 
        new int[]{0x11}, 
        new int[0], 
        new int[0],
        new int[]{0x1F},
        owner.new AckHandler()));

        // Six address entries, 0xD1 to 0xD6, alternate between the two label kinds for each
        // pressure value. All use the six-array form with no parameters.
        add(new Command("установить адрес для приема наливов 400 бар",
        new int[]{0x59,0xD1}, 
        new int[0], 
        new int[0], 
        new int[]{0x11},
        new int[0],
        new int[0], 
        owner.new AckHandler()));

        add(new Command("установить адрес для приема таргета 400 бар",
        new int[]{0x59,0xD2}, 
        new int[0],
        new int[0],
        new int[]{0x11}, 
        new int[0], 
        new int[0], 
        owner.new AckHandler()));

        add(new Command("установить адрес для приема наливов 800 бар",
        new int[]{0x59,0xD3},
        new int[0], 
        new int[0], 
        new int[]{0x11}, 
        new int[0],
        new int[0], 
        owner.new AckHandler()));

        add(new Command("установить адрес для приема таргета 800 бар",
        new int[]{0x59,0xD4},
        new int[0],
        new int[0],
        new int[]{0x11}, 
        new int[0], 
        new int[0], 
        owner.new AckHandler()));

        add(new Command("установить адрес для приема наливов 1600 бар",
        new int[]{0x59,0xD5}, 
        new int[0],
        new int[0], 
        new int[]{0x11}, 
        new int[0], 
        new int[0], 
        owner.new AckHandler()));

        add(new Command("установить адрес для приема таргета 1600 бар",
        new int[]{0x59,0xD6}, 
        new int[0],
        new int[0],
        new int[]{0x11},
        new int[0], 
        new int[0], 
        owner.new AckHandler()));

        // Read as a big-endian pair, the last two first-array values give 0x0041 = 65. That is one
        // more than the 64 slots reserved in the second array. The 514 and 564 entries below
        // follow the same relation, giving 0x0203 = 515 and 0x0235 = 565.
        add(new Command("Передача данных 64",
        new int[]{0x76, 0x00, 0x41},
        new int[64],
        new int[]{0x13},
        new int[]{0x11},
        new int[0],
        new int[0],
        owner.new AckHandler()));

        // A 514-slot second array, plus {0x13}, is paired with the pair 0x02, 0x03.
        add(new Command("Передача данных 514",
        new int[]{0x76, 0x02, 0x03},
        new int[514],
        new int[]{0x13},
        new int[]{0x11},
        new int[0],
        new int[0],
        owner.new AckHandler()));

        // This is the largest second array in the table, 564 slots, and it is the last entry
        // added, so it sits at the final list index.
        add(new Command("Передача данных 564", 
        new int[]{0x76, 0x02, 0x35},
        new int[564],
        new int[]{0x13},
        new int[]{0x11},
        new int[0], 
        new int[0],
        owner.new AckHandler()));

       };
};
