package ru.dorvevio.estimate;

import androidx.appcompat.app.AppCompatActivity;

public class ListPay extends AppCompatActivity {
}
