// Entries as a hand-edited defines file may hold them
#define ONE {0x2a}
#define PAIRS {{0x01},{0x02,0x03}}
#define ALIGNED    7
#define TEXT       "two words"
